package com.renritor.model.ai.engine.gemini.dto;

import java.util.List;

/**
 * The system instruction of a request: text parts.
 */
public record GeminiSystemInstruction(List<GeminiPart> parts) {
}
