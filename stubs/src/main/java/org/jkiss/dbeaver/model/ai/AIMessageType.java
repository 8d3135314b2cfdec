// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Who a message comes from. FUNCTION messages carry a function call and its result.
 */
public enum AIMessageType {
    SYSTEM,
    USER,
    ASSISTANT,
    FUNCTION
}
