package com.renritor.model.ai.engine.anthropic;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

/**
 * Creates the Anthropic engine from its settings under {@link AnthropicModels#CATALOG_PROVIDER_ID}.
 */
public class AnthropicFactory extends AIEngineFactory<AnthropicCompletionEngine> {

    public AnthropicFactory(@NotNull AISettingsRegistry registry) {
        super(registry);
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public AnthropicCompletionEngine createEngine() throws DBException {
        // The registry holds this id's entry in the shape AnthropicSettingsSerDe produces.
        LegacyAISettings<AnthropicProperties> engineConfig = (LegacyAISettings<AnthropicProperties>) registry.getSettings()
            .getEngineConfiguration(AnthropicModels.CATALOG_PROVIDER_ID);
        // The cast checks only the raw LegacyAISettings type. Properties of any other class fail
        // with ClassCastException when they are handed to the engine.
        return new AnthropicCompletionEngine(engineConfig.getProperties());
    }
}
