package com.renritor.model.ai.engine.ollama.dto;

import java.util.Map;

import org.jkiss.dbeaver.model.ai.AIFunctionCall;

public record OllamaToolCall(Function function) {
    /**
     * Converts in both directions. The arguments map is passed through unchanged.
     */
    public OllamaToolCall(AIFunctionCall functionCall) {
        this(new Function(functionCall.getFunctionName(), functionCall.getArguments()));
    }

    public AIFunctionCall toFunctionCall() {
        return new AIFunctionCall(this.function.name(), this.function.arguments());
    }

    public record Function(
        String name,
        Map<String, Object> arguments
    ) {
    }
}
