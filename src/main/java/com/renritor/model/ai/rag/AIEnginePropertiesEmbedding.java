package com.renritor.model.ai.rag;

/**
 * Engine properties that name an embedding model and its vector dimension.
 */
public interface AIEnginePropertiesEmbedding {
    String getEmbeddingModelName();

    /**
     * Length of each vector of the named embedding model.
     */
    int getEmbeddingDimension();
}
