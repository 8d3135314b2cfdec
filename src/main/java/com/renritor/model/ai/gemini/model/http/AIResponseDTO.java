package com.renritor.model.ai.gemini.model.http;

import java.util.List;

/**
 * Gson maps the generateContent response onto these records, so component names must match the
 * JSON keys.
 */
public record AIResponseDTO(List<Candidate> candidates, PromptFeedback promptFeedback) {


    public record Candidate(Content content, String finishReason, int index,
                            List<SafetyRating> safetyRatings) {

        public record Content(List<ContentPart> parts, String role) {
        }

        public record ContentPart(String text) {
        }
    }


    record PromptFeedback(List<SafetyRating> safetyRatings) {
    }

    record SafetyRating(String category, String probability) {

    }
}
