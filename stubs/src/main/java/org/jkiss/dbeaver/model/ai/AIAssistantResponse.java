// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;

/**
 * The assistant's answer: a text, or a function call the model still asked for when the assistant
 * stopped running functions.
 */
public class AIAssistantResponse {
    private final String text;
    private final AIFunctionCall functionCall;

    /**
     * The engine's answer: its function call, else its choices joined.
     */
    public AIAssistantResponse(@NotNull AIEngineResponse response) {
        this.functionCall = response.functionCall();
        this.text = functionCall == null ? String.join("", response.choices()) : null;
    }

    public boolean isText() {
        return functionCall == null;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public AIFunctionCall getFunctionCall() {
        return functionCall;
    }

    @Override
    public String toString() {
        return isText() ? "text: " + text : "function call " + functionCall.getFunctionName() + " " + functionCall.getArguments();
    }
}
