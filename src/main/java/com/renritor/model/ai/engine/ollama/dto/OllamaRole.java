package com.renritor.model.ai.engine.ollama.dto;

import org.jkiss.dbeaver.model.ai.AIMessageType;

/**
 * Ollama extended list of message roles
 */
public enum OllamaRole {
    USER,
    ASSISTANT,
    SYSTEM,
    /** The response from the [tool]*/
    TOOL;

    /**
     * FUNCTION maps to TOOL. Any other unmapped type yields null rather than an exception.
     */
    public static OllamaRole from(AIMessageType role) {
        return switch (role) {
            case USER -> USER;
            case ASSISTANT -> ASSISTANT;
            case SYSTEM -> SYSTEM;
            case FUNCTION -> TOOL;
            default -> null;
        };
    }
}
