package com.renritor.model.ai.engine.ollama.dto;

import java.util.List;

/**
 * Wraps the models array of the model-list response.
 */
public record OllamaModels(
    List<OllamaModel> models
) {

}
