package com.renritor.model.ai.engine.gemini.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;

/**
 * One answer of the model: its content and why it stopped.
 */
public record GeminiCandidate(@Nullable Content content, @Nullable String finishReason, @Nullable Integer index) {

    public record Content(@Nullable String role, @Nullable List<ContentPart> parts) {
    }

    /**
     * A part of the answer: text or a function call. The response it came from and its position
     * among the response's calls are not part of the JSON; the response sets them.
     */
    public static final class ContentPart {
        private String text;
        private GeminiPart.FunctionCall functionCall;
        private String thoughtSignature;
        /**
         * Transient, so Gson neither reads nor writes these; only setCallOrigin sets them, and a
         * part it never reaches keeps index 0 and no response id.
         */
        private transient String responseId;
        private transient int functionCallIndex;

        @Nullable
        public String text() {
            return text;
        }

        @Nullable
        public GeminiPart.FunctionCall functionCall() {
            return functionCall;
        }

        @Nullable
        public String thoughtSignature() {
            return thoughtSignature;
        }

        /**
         * The response constructor calls this for each function call part, numbering from 0 within
         * each candidate.
         */
        public void setCallOrigin(@Nullable String responseId, int functionCallIndex) {
            this.responseId = responseId;
            this.functionCallIndex = functionCallIndex;
        }

        /**
         * The call with the metadata that lets the engine send it back as the model made it.
         */
        @NotNull
        public AIFunctionCall toAIFunctionCall() {
            // Only for a part whose functionCall is set; a text part fails on the dereference
            // below. The linked map keeps the keys in insertion order.
            Map<String, String> metadata = new LinkedHashMap<>();
            if (responseId != null) {
                metadata.put("geminiResponseId", responseId);
            }
            metadata.put("geminiFunctionCallIndex", String.valueOf(functionCallIndex));
            if (thoughtSignature != null) {
                metadata.put("thoughtSignature", thoughtSignature);
            }
            return new AIFunctionCall(functionCall.name(), functionCall.args(), metadata);
        }
    }
}
