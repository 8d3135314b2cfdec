package com.renritor.model.ai.ollama.http;

import java.time.Instant;

/**
 * Reply of the Ollama /api/tags endpoint; loadModels reads only each model's name.
 */
public record AIModelsDTO(AIModelsDTO.Model[] models) {
    public record Model(
        String name,
        Instant modifiedAt,
        long size,
        String digest,
        ModelDetails details
    ) {
        record ModelDetails(
            String format,
            String family,
            String[] families,
            String parameterSize,
            String quantizationLevel
        ) {

        }
    }
}
