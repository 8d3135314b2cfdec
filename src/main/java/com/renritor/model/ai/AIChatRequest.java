package com.renritor.model.ai;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIConfirmation;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;

/**
 * Request to be made to AI services
 * @param context database context to operate on
 * @param messages initial list of messages to submit
 * @param confirmation optional confirmation callback
 */
public record AIChatRequest(
    @NotNull AIDatabaseContext context,
    @NotNull List<AIMessage> messages,
    @Nullable AIConfirmation confirmation
) {
}
