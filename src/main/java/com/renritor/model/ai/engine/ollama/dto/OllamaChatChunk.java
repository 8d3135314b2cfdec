package com.renritor.model.ai.engine.ollama.dto;

/**
 * A chunk of data containing a partial or final response from the API.
 */
public record OllamaChatChunk(
    String model,
    String createdAt,
    OllamaChatMessage message,
    boolean done,
    int promptEvalCount,
    long promptEvalDuration,
    int evalCount,
    long evalDuration
) {
}
