package com.renritor.model.ai.engine.openai.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public record EmbeddingObjectList(
        String object,
        List<EmbeddingObject> data,
        Usage usage
) {

    /**
     * Token counts. Only promptTokens reaches AIEmbeddingResponse.
     */
    public record Usage(
            @SerializedName("prompt_tokens") int promptTokens,
            @SerializedName("total_tokens") int totalTokens
    ) {}
}
