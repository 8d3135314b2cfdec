package com.renritor.model.ai.engine.ollama.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The context window size is sent as num_ctx.
 */
public record OllamaChatOptions(double temperature, @SerializedName("num_ctx") int numCtx) {
}
