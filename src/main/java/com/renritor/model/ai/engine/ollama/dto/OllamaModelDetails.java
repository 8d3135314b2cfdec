package com.renritor.model.ai.engine.ollama.dto;

/**
 * This record is package-private and describes a single model.
 */
record OllamaModelDetails(
    String format,
    String family,
    String[] families,
    String parameterSize,
    String quantizationLevel
) {

}
