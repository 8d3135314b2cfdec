package com.renritor.model.ai.engine.anthropic.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * A Messages API request. Null members are not sent.
 */
public class AnthropicChatCompletionRequest {
    /**
     * The API requires a limit of output tokens; the engine sets none of its own.
     */
    public static final int DEFAULT_MAX_TOKENS = 4096;

    private String model;
    private List<AnthropicChatMessage> messages;
    private String system;
    private Double temperature;
    @SerializedName("max_tokens")
    private int maxTokens = DEFAULT_MAX_TOKENS;
    private List<AnthropicTool> tools;
    private Boolean stream;

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The list is stored as given, so changes the caller makes later show up in the request.
     */
    public void setMessages(@NotNull List<AnthropicChatMessage> messages) {
        this.messages = messages;
    }

    public void setSystem(@Nullable String system) {
        this.system = system;
    }

    /**
     * @param temperature null sends none
     */
    public void setTemperature(@Nullable Double temperature) {
        this.temperature = temperature;
    }

    public void setStream(boolean stream) {
        // False stores null, so no stream member is sent instead of "stream": false.
        this.stream = stream ? Boolean.TRUE : null;
    }

    public void addTool(@NotNull AnthropicTool tool) {
        // Stays null until the first tool, so a request without tools sends no tools member.
        if (tools == null) {
            tools = new ArrayList<>();
        }
        tools.add(tool);
    }
}
