// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIMessage;

/**
 * What an engine is asked: the conversation and the functions the model may call.
 */
public class AIEngineRequest {
    private final List<AIMessage> messages;
    private final List<AIFunctionDescriptor> functions;

    public AIEngineRequest(@NotNull List<AIMessage> messages, @NotNull List<AIFunctionDescriptor> functions) {
        this.messages = List.copyOf(messages);
        this.functions = List.copyOf(functions);
    }

    @NotNull
    public List<AIMessage> getMessages() {
        return messages;
    }

    @NotNull
    public List<AIFunctionDescriptor> getFunctions() {
        return functions;
    }
}
