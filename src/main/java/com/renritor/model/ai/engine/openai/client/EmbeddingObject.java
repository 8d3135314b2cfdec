package com.renritor.model.ai.engine.openai.client;

/**
 * One returned vector. index places it among the input texts.
 */
public record EmbeddingObject(
        float[] embedding,
        int index,
        String object
) {
}
