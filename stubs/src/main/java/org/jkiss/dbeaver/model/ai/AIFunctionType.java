// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * What a function's result is: information for the model, or an action taken.
 */
public enum AIFunctionType {
    INFORMATION,
    ACTION
}
