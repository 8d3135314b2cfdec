package com.renritor.model.ai.ollama.http;

import java.time.Instant;

/**
 * Non-streamed /api/chat reply; callCompletion reads only message.content.
 */
public record OllamaResponseDTO(
    String model,
    Instant createdAt,
    MessageDto message,
    boolean done,
    long totalDuration,
    long loadDuration,
    int promptEvalCount,
    long promptEvalDuration,
    int evalCount,
    long evalDuration
) {
    public record MessageDto(
        String role,
        String content
    ) {

    }
}
