// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.impl;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;

/**
 * Builds engine requests whose messages fit the engine's context window, as the token counter
 * counts them.
 */
public class AIEngineRequestFactory {
    protected final TokenCounter tokenCounter;

    public AIEngineRequestFactory(@NotNull TokenCounter tokenCounter) {
        this.tokenCounter = tokenCounter;
    }

    /**
     * Keeps a leading system message and, from the newest back, the messages that still fit in
     * maxTokens; the newest message is sent even when it alone does not fit.
     */
    @NotNull
    public AIEngineRequest createRequest(@NotNull List<AIMessage> messages, @NotNull List<AIFunctionDescriptor> functions, int maxTokens) {
        boolean hasSystem = !messages.isEmpty() && messages.getFirst().getRole() == AIMessageType.SYSTEM;
        int budget = hasSystem ? maxTokens - tokenCounter.countTokens(messages.getFirst().getContent()) : maxTokens;
        List<AIMessage> kept = new ArrayList<>();
        for (int i = messages.size() - 1; i >= (hasSystem ? 1 : 0); i--) {
            int tokens = tokenCounter.countTokens(messages.get(i).getContent());
            if (!kept.isEmpty() && tokens > budget) {
                break;
            }
            kept.addFirst(messages.get(i));
            budget -= tokens;
        }
        if (hasSystem) {
            kept.addFirst(messages.getFirst());
        }
        return new AIEngineRequest(kept, functions);
    }
}
