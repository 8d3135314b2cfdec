package com.renritor.model.ai.engine.ollama.dto;

import java.time.Instant;

/**
 * One entry of the server's model list. Only name is read when listing models.
 */
public record OllamaModel(
    String name,
    Instant modifiedAt,
    long size,
    String digest,
    OllamaModelDetails details
) {

}
