package com.renritor.model.ai.rag;

import java.util.List;

import org.jkiss.code.NotNull;

/**
 * The texts to embed, in order.
 */
public record AIEmbeddingRequest(@NotNull List<String> texts) {
}
