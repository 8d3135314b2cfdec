// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.impl;

/**
 * A piece of a model's answer: text, or a fenced code block with its language.
 */
public sealed interface MessageChunk {
    record Text(String text) implements MessageChunk {
    }

    record Code(String text, String language) implements MessageChunk {
    }
}
