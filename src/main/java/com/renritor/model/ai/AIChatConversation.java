package com.renritor.model.ai;

/**
 * One chat conversation, as chat listeners are told of it.
 */
public interface AIChatConversation {
}
