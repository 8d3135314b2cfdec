// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import java.util.List;

import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIToolbox;

/**
 * A toolbox known to the registry, identified by its toolbox id, with the functions it offers.
 */
public interface AIToolboxDescriptor extends AIToolbox {
    @Override
    String getToolboxId();

    @Override
    default String getId() {
        return getToolboxId();
    }

    /**
     * The functions the toolbox offers for the purpose; none by default.
     */
    default List<AIFunctionDescriptor> getSupportedFunctions(AIFunctionPurpose purpose) {
        return List.of();
    }
}
