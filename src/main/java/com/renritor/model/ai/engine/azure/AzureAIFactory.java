package com.renritor.model.ai.engine.azure;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

public class AzureAIFactory extends AIEngineFactory<AzureAICompletionEngine> {

    public AzureAIFactory(@NotNull AISettingsRegistry registry) {
        super(registry);
    }

    @NotNull
    @Override
    public AzureAICompletionEngine createEngine() throws DBException {
        // This is an unchecked cast. It assumes the registry stores the azure-openai entry as
        // LegacyAISettings<AzureAIProperties>, as AzureAISettingsSerDe produces it.
        LegacyAISettings<AzureAIProperties> engineConfig = (LegacyAISettings<AzureAIProperties>) registry.getSettings()
            .getEngineConfiguration(AzureAICompletionEngine.AZURE_ENGINE);
        return new AzureAICompletionEngine(engineConfig.getProperties());
    }
}
