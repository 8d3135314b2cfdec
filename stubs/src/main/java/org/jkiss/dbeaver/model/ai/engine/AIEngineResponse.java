// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.List;

import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;

/**
 * An engine's answer: text choices, or a function call (type FUNCTION), with the usage.
 */
public record AIEngineResponse(AIMessageType type, List<String> choices, AIFunctionCall functionCall, AIUsage usage) {

    public AIEngineResponse(AIMessageType type, List<String> choices, AIUsage usage) {
        this(type, choices, null, usage);
    }

    public AIEngineResponse(AIFunctionCall functionCall, AIUsage usage) {
        this(AIMessageType.FUNCTION, List.of(), functionCall, usage);
    }
}
