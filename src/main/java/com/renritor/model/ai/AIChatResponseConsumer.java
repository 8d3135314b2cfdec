package com.renritor.model.ai;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageMeta;

/**
 * Receives one streamed model response: chunks, function calls, warnings, errors and a final
 * completion.
 */
public interface AIChatResponseConsumer {
    /**
     * Receive next chunk of a single ongoing response
     * @param chunk chunk of the response
     */
    void nextMessageChunk(@NotNull String chunk);

    /**
     * Receives a function call requested by the model instead of plain text.
     */
    void processFunctionCall(@NotNull AIMessage functionCall);

    void warning(@NotNull String message);

    void error(@NotNull Throwable e);

    /**
     * Signal that the stream has been finished
     * @param okState whether the model assumes the response has received in its entirety
     */
    void complete(@Nullable List<AIMessageMeta> metas, boolean okState);
}
