package com.renritor.model.ai.gemini.http;

import java.util.List;

/**
 * Mirrors the Gemini generateContent reply: each candidate holds its text as a list of content
 * parts.
 */
public record AIResponseDTO(List<Candidate> candidates, PromptFeedback promptFeedback) {
    record SafetyRating(String category, String probability) {}
    record PromptFeedback(List<SafetyRating> safetyRatings) {}
    public record Candidate(Candidate.Content content, String finishReason, int index, List<SafetyRating> safetyRatings)
    {
        public record ContentPart(String text) {}
        public record Content(List<ContentPart> parts, String role) {}
    }
}
