package com.renritor.model.ai.engine.gemini.dto;

import java.util.List;

import org.jkiss.code.Nullable;

/**
 * Answer of generateContent, and each chunk of streamGenerateContent.
 */
public record GeminiGenerateResponse(
    List<GeminiCandidate> candidates,
    @Nullable UsageMetadata usageMetadata,
    @Nullable String modelVersion,
    @Nullable String responseId
) {
    /**
     * Token counts; absent counts are 0.
     */
    public record UsageMetadata(
        int promptTokenCount,
        int cachedContentTokenCount,
        int candidatesTokenCount,
        int thoughtsTokenCount,
        int totalTokenCount
    ) {
    }

    /**
     * Marks each function call of a candidate with this response's id and its position among the
     * candidate's calls.
     */
    public GeminiGenerateResponse {
        // Null candidates become an empty list, so the loop below and callers can iterate without
        // a check.
        candidates = candidates == null ? List.of() : candidates;
        for (GeminiCandidate candidate : candidates) {
            // The count restarts per candidate and skips text parts: parts [text, call, call] get
            // indexes 0 and 1.
            int callIndex = 0;
            if (candidate.content() != null && candidate.content().parts() != null) {
                for (GeminiCandidate.ContentPart part : candidate.content().parts()) {
                    if (part.functionCall() != null) {
                        part.setCallOrigin(responseId, callIndex++);
                    }
                }
            }
        }
    }
}
