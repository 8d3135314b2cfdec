package com.renritor.model.ai.audio;

import java.time.Duration;

import org.jkiss.code.NotNull;

/**
 * Transcribed text with usage, where usage records the duration of audio processed.
 */
public record AITranscriptResult(@NotNull String text, @NotNull AITranscriptResult.Usage usage) {
    public record Usage(@NotNull Duration duration) {

    }
}
