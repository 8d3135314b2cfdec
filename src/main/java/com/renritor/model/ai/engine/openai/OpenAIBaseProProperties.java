package com.renritor.model.ai.engine.openai;

import com.renritor.model.ai.rag.AIEnginePropertiesEmbedding;

import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIBaseProperties;

/**
 * Embedding defaults that implementations return when no model or dimension is stored.
 */
public interface OpenAIBaseProProperties extends OpenAIBaseProperties, AIEnginePropertiesEmbedding {
    String DEFAULT_EMBEDDING_MODEL = "text-embedding-3-small";
    int DEFAULT_EMBEDDING_DIMENSION = 1536;

    String getTranscribeModel();
}
