package com.renritor.model.ai.engine.gemini.dto;

import org.jkiss.code.Nullable;

/**
 * Holds the text of one content part; the text may be absent.
 */
public record GeminiTextPart(@Nullable String text) {
}
