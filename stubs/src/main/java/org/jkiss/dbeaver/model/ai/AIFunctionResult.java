// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * What a function returned: its value for the model, and the error when it failed.
 */
public class AIFunctionResult {
    private final AIFunctionType type;
    private final Object value;
    private final Object data;
    private final Throwable error;

    public AIFunctionResult(AIFunctionType type, Object value) {
        this(type, value, null, null);
    }

    public AIFunctionResult(AIFunctionType type, Object value, Object data, Throwable error) {
        this.type = type;
        this.value = value;
        this.data = data;
        this.error = error;
    }

    public AIFunctionType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Object getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }
}
