package com.renritor.model.ai.engine.openai.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body for the embeddings call. OpenAIClientPro always sends FLOAT.
 */
public record CreateEmbeddings(
        List<String> input,
        String model,
        @SerializedName("dimensions") int dimension,
        Encoding encodingFormat
) {
    public enum Encoding {
        @SerializedName("float") FLOAT,
        @SerializedName("base64") BASE64
    }
}
