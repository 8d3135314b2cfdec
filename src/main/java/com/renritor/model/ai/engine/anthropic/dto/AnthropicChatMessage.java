package com.renritor.model.ai.engine.anthropic.dto;

import java.util.List;

import org.jkiss.code.NotNull;

/**
 * One turn of a Messages API conversation: its role and its content, a plain text or a list of
 * content blocks.
 */
public class AnthropicChatMessage {
    private final String role;
    /**
     * Declared as Object so Gson writes either a JSON string or an array of blocks, whichever
     * constructor was used.
     */
    private final Object content;

    public AnthropicChatMessage(@NotNull String role, @NotNull String content) {
        this.role = role;
        this.content = content;
    }

    public AnthropicChatMessage(@NotNull String role, @NotNull List<AnthropicContentBlock> content) {
        this.role = role;
        // The list is copied, so later changes to the caller's list do not reach the message.
        this.content = List.copyOf(content);
    }
}
