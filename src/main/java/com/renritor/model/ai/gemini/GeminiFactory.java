package com.renritor.model.ai.gemini;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;

public class GeminiFactory implements AIEngineFactory<GeminiCompletionEngine> {

    @Override
    @NotNull
    public GeminiCompletionEngine createEngine(@NotNull AISettingsRegistry registry) {
        // Each call builds a new engine, which reads its settings itself; nothing is cached here.
        return new GeminiCompletionEngine();
    }
}
