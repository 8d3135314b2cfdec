package com.renritor.model.ai.azure;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;

public class AzureAIFactory implements AIEngineFactory<AzureAICompletionEngine> {

    @Override
    @NotNull
    public AzureAICompletionEngine createEngine(@NotNull AISettingsRegistry registry) {
        // Each call builds a new engine, which reads its settings itself; nothing is cached here.
        return new AzureAICompletionEngine();
    }
}
