package com.renritor.model.ai.engine.anthropic.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A Messages API response. Missing content reads as empty and missing usage as all counts absent.
 */
public record AnthropicChatCompletionResult(
    String id,
    String model,
    List<Content> content,
    @SerializedName("stop_reason") String stopReason,
    Usage usage
) {
    /**
     * Gson leaves missing record members null. Here an absent usage becomes a Usage with all four
     * counts null, so callers need no null checks.
     */
    public AnthropicChatCompletionResult {
        content = content == null ? List.of() : content;
        usage = usage == null ? new Usage(null, null, null, null) : usage;
    }

    /**
     * A content block: text, or a tool use with its id, name and input.
     */
    public record Content(String type, String text, String id, String name, Map<String, Object> input) {
    }

    /**
     * Token counts; each is null when the service leaves it out.
     */
    public record Usage(
        @SerializedName("input_tokens") Integer inputTokens,
        @SerializedName("cache_creation_input_tokens") Integer cacheCreationInputTokens,
        @SerializedName("cache_read_input_tokens") Integer cacheReadInputTokens,
        @SerializedName("output_tokens") Integer outputTokens
    ) {
    }
}
