// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai.dto;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An OpenAI chat completion request; null members are not sent.
 */
public record ChatCompletionRequest(
    String model,
    List<ChatCompletionResult.Message> messages,
    Double temperature,
    List<JsonObject> tools,
    Boolean stream,
    @SerializedName("stream_options") JsonObject streamOptions
) {
}
