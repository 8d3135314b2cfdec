package com.renritor.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIContextSettings;

/**
 * Observer of chat events; every method is a no-op default, so implementors override only what
 * they need.
 */
public interface AIChatListener {
    default void messageAdded(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {}

    default void messageRemoved(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message) {}

    default void conversationChanged(@NotNull AIChatConversation conversation) {}

    default void settingsChanged(@NotNull AIContextSettings settings) {}

    default void conversationRenamed(@NotNull AIChatConversation conversation, @NotNull String newName) {}

    default void busyChanged(boolean busy) {}

    /**
     * Called per streamed piece of a response, before the message is complete.
     */
    default void messageChunkReceived(@NotNull AIChatConversation conversation, @NotNull AIChatMessage message, @NotNull String chunk) {}
}
