// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIUsage;

/**
 * Receives a streamed answer, in order: text chunks or a function call, the usage when the
 * service reports it, then the end.
 */
public interface AIEngineResponseConsumer {
    void nextChunk(@NotNull String chunk);

    void functionCall(@NotNull AIFunctionCall call);

    void usage(@NotNull AIUsage usage);

    /**
     * @param completed false when the stream stopped early (cancelled)
     */
    void close(boolean completed);
}
