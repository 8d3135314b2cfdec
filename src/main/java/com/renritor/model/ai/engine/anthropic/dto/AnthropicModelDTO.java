package com.renritor.model.ai.engine.anthropic.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A model as the Models API lists it: its id, its token limits and its capabilities, each
 * {@code {"supported": true|false}}.
 */
public record AnthropicModelDTO(
    String id,
    @SerializedName("display_name") String displayName,
    @SerializedName("max_input_tokens") Integer contextLength,
    @SerializedName("max_tokens") Integer maxTokens,
    JsonObject capabilities
) {
    /**
     * False when the capability is not listed.
     */
    public boolean supports(String capability) {
        // A capability reads as false when it is missing, is not an object, or has no primitive
        // "supported". For example, {"vision":{"supported":true}} gives true for "vision".
        JsonElement value = capabilities == null ? null : capabilities.get(capability);
        if (value == null || !value.isJsonObject()) {
            return false;
        }
        JsonElement supported = value.getAsJsonObject().get("supported");
        return supported != null && supported.isJsonPrimitive() && supported.getAsBoolean();
    }
}
