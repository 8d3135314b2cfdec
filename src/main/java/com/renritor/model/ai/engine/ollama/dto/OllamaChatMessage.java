package com.renritor.model.ai.engine.ollama.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The tool_calls and tool_name fields use snake_case names on the wire. The other fields keep
 * their Java names.
 */
public record OllamaChatMessage(
    OllamaRole role,
    String content,
    @SerializedName("tool_calls") List<OllamaToolCall> toolCalls,
    @SerializedName("tool_name") String toolName,
    List<String> images
) {
    /**
     * Tool calls, tool name and images are left null.
     */
    public OllamaChatMessage(OllamaRole role, String content) {
        this(role, content, null, null);
    }

    public OllamaChatMessage(OllamaRole role, String content, List<OllamaToolCall> toolCalls, String toolName) {
        this(role, content, toolCalls, toolName, null);
    }
}
