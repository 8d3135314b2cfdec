// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

/**
 * A toolbox the plug-in itself supplies; it is not kept in the external configuration.
 */
public class AIToolboxInternalDescriptor implements AIToolboxDescriptor {
    private final String toolboxId;

    public AIToolboxInternalDescriptor(String toolboxId) {
        this.toolboxId = toolboxId;
    }

    @Override
    public String getToolboxId() {
        return toolboxId;
    }
}
