package com.renritor.model.ai.engine.gemini.dto;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;

/**
 * One part of a request content: text, inline data (an image), a function call or a function
 * response. Absent members are left out of the JSON.
 */
public record GeminiPart(
    @Nullable String text,
    @Nullable InlineData inlineData,
    @Nullable FunctionCall functionCall,
    @Nullable FunctionResponse functionResponse,
    @Nullable String thoughtSignature
) {
    /**
     * @param data the bytes, Base64-encoded
     */
    public record InlineData(String mimeType, String data) {
    }

    public record FunctionCall(String name, Map<String, Object> args) {
    }

    public record FunctionResponse(String name, Map<String, Object> response) {
    }

    @NotNull
    public static GeminiPart text(@NotNull String text) {
        return new GeminiPart(text, null, null, null, null);
    }

    @NotNull
    public static GeminiPart image(@NotNull AIImageAttachment image) {
        // The attachment's data goes in unchanged, so it must already be Base64.
        return new GeminiPart(null, new InlineData(image.mediaType(), image.data()), null, null, null);
    }

    /**
     * A call the model made, sent back with the thought signature it came with.
     */
    @NotNull
    public static GeminiPart functionCall(@NotNull String name, @Nullable Map<String, Object> args, @Nullable String thoughtSignature) {
        // Args may be null. The signature, when present, is sent on the part beside the call, not
        // inside it.
        return new GeminiPart(null, null, new FunctionCall(name, args), null, thoughtSignature);
    }

    /**
     * The result of a call, as the "output" of the response object.
     */
    @NotNull
    public static GeminiPart functionResponse(@NotNull String name, @NotNull String output) {
        // Map.of rejects null, so output must not be null. Example: output "3 rows" sends a
        // response of {"output":"3 rows"}.
        return new GeminiPart(null, null, null, new FunctionResponse(name, Map.of("output", output)), null);
    }
}
