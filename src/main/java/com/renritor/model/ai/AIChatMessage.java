package com.renritor.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIMessage;

/**
 * @param id message identifier
 * @param message actual message returned by the model or inserted by the user
 * @param pending whether this message is unfinished yet
 */
public record AIChatMessage(
    int id,
    @NotNull AIMessage message,
    boolean pending
) {
    /**
     * Creates a finished message; pending defaults to false.
     */
    public AIChatMessage(int id, @NotNull AIMessage message) {
        this(id, message, false);
    }
}
