package com.renritor.model.ai.engine.gemini.dto;

import java.util.List;

/**
 * One turn of the conversation: role "user" or "model", and its parts.
 */
public record GeminiContent(String role, List<GeminiPart> parts) {
}
