// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.dbeaver.model.ai.AIToolbox;

/**
 * A toolbox known to the registry, identified by its toolbox id.
 */
public interface AIToolboxDescriptor extends AIToolbox {
    @Override
    String getToolboxId();

    @Override
    default String getId() {
        return getToolboxId();
    }
}
