package com.renritor.model.ai;

import java.util.UUID;

import org.eclipse.jface.text.source.Annotation;

/**
 * Editor annotation that ties a span of text to one chat conversation by its identifier.
 */
public class AIChatAnnotation extends Annotation {
    private final UUID conversationId;

    public AIChatAnnotation(UUID conversationId) {
        this.conversationId = conversationId;
    }

    public UUID getConversationId() {
        return conversationId;
    }
}
