// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Describes a function: its id, what the model is told of it, and the instance that runs it.
 */
public interface AIFunctionDescriptor {
    AIToolbox getToolbox();

    String getId();

    /**
     * The name a model calls the function by: the toolbox id and the function id, unique across toolboxes.
     */
    default String getFullId() {
        AIToolbox toolbox = getToolbox();
        return toolbox == null ? getId() : toolbox.getId() + "_" + getId();
    }

    String getAiDescription();

    AIFunctionParameter[] getParameters();

    AIFunction getInstance();
}
