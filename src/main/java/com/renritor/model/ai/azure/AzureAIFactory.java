package com.renritor.model.ai.azure;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;

public class AzureAIFactory implements AIEngineFactory<AzureAICompletionEngine> {

    @Override
    @NotNull
    public AzureAICompletionEngine createEngine(@NotNull AISettingsRegistry registry) {
        // Each call builds a new engine bound to the given settings registry; nothing is cached
        // here.
        AzureAICompletionEngine engine = new AzureAICompletionEngine(registry);
        return engine;
    }
}
