// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.Map;
import java.util.UUID;

/**
 * A model's request to call a function, with the engine's own metadata for the call (such as the
 * id the engine must send back with the result).
 */
public class AIFunctionCall {
    private final UUID id = UUID.randomUUID();
    private final String functionName;
    private final Map<String, Object> arguments;
    private final Map<String, String> messageMetadata;

    public AIFunctionCall(String functionName, Map<String, Object> arguments) {
        this(functionName, arguments, null);
    }

    public AIFunctionCall(String functionName, Map<String, Object> arguments, Map<String, String> messageMetadata) {
        this.functionName = functionName;
        this.arguments = arguments == null ? Map.of() : arguments;
        this.messageMetadata = messageMetadata;
    }

    public UUID getId() {
        return id;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public Map<String, String> getMessageMetadata() {
        return messageMetadata;
    }
}
