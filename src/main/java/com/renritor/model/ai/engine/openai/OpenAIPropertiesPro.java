package com.renritor.model.ai.engine.openai;

import com.google.gson.annotations.SerializedName;

import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.meta.Property;

public class OpenAIPropertiesPro extends OpenAIProperties implements OpenAIBaseProProperties {

    public static final String DEFAULT_TRANSCRIBE_MODEL = "whisper-1";

    /**
     * Null means unset, so the getters return text-embedding-3-small and 1536.
     */
    @SerializedName("embedding.model")
    private String embeddingModelName;
    @SerializedName("embedding.dimension")
    private Integer embeddingDimension;
    @SerializedName("transcribe.model")
    private String transcribeModel;

    @Override
    @Property(order = 7, hidden = true)
    public String getEmbeddingModelName() {
        return embeddingModelName != null ? embeddingModelName : DEFAULT_EMBEDDING_MODEL;
    }

    public void setEmbeddingModelName(String embeddingModelName) {
        this.embeddingModelName = embeddingModelName;
    }

    @Override
    @Property(order = 8, required = true, hidden = true)
    public int getEmbeddingDimension() {
        return embeddingDimension != null ? embeddingDimension : DEFAULT_EMBEDDING_DIMENSION;
    }

    /**
     * Passing null resets the dimension to DEFAULT_EMBEDDING_DIMENSION.
     */
    public void setEmbeddingDimension(Integer embeddingDimension) {
        this.embeddingDimension = embeddingDimension;
    }

    @Override
    public String getTranscribeModel() {
        return transcribeModel != null ? transcribeModel : DEFAULT_TRANSCRIBE_MODEL;
    }

    public void setTranscribeModel(String transcribeModel) {
        this.transcribeModel = transcribeModel;
    }

}
