// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An OpenAI chat completion, or one chunk of a streamed one (choices carry a delta then).
 */
public record ChatCompletionResult(String id, String object, long created, String model, List<Choice> choices, Usage usage) {

    public record Choice(int index, Message message, Message delta, @SerializedName("finish_reason") String finishReason) {
    }

    /**
     * The content is a string, or a list of parts when a request sends images.
     */
    public record Message(
        String role,
        Object content,
        @SerializedName("tool_calls") List<ToolCall> toolCalls,
        @SerializedName("tool_call_id") String toolCallId
    ) {
    }

    /**
     * The arguments are JSON text; in a stream they come in pieces under one index.
     */
    public record ToolCall(Integer index, String id, String type, FunctionCall function) {
    }

    public record FunctionCall(String name, String arguments) {
    }

    public record Usage(
        @SerializedName("prompt_tokens") int promptTokens,
        @SerializedName("completion_tokens") int completionTokens,
        @SerializedName("total_tokens") int totalTokens
    ) {
    }
}
