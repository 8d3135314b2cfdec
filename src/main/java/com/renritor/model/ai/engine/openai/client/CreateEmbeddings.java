package com.renritor.model.ai.engine.openai.client;

import java.util.List;

/**
 * Request body for the embeddings call. OpenAIClientPro always sends FLOAT.
 */
public record CreateEmbeddings(
        List<String> input,
        String model,
        int dimension,
        Encoding encodingFormat
) {
    public enum Encoding {
        FLOAT,
        BASE64
    }
}
