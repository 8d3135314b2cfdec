package com.renritor.model.ai.rag;

import java.util.List;

import org.jkiss.code.NotNull;

/**
 * One vector per requested text, in the request's order, with the prompt tokens used and the
 * embedding model.
 */
public record AIEmbeddingResponse(@NotNull List<float[]> vectors, int promptTokens, @NotNull String model) {
}
