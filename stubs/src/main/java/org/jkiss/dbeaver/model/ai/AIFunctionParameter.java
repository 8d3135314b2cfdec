// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * One parameter of a function, as a model is told of it.
 */
public interface AIFunctionParameter {
    String getName();

    /**
     * JSON schema type name: string, integer, number, boolean …
     */
    String getType();

    String getDescription();

    boolean isRequired();

    String[] getValidValues();
}
