package com.renritor.model.ai.engine.ollama;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

public class OllamaFactory extends AIEngineFactory<OllamaCompletionEngine> {

    public OllamaFactory(@NotNull AISettingsRegistry registry) {
        super(registry);
    }

    @Override
    @NotNull
    public OllamaCompletionEngine createEngine() throws DBException {
        // The "ollama" key has to match the id that OllamaSettingsSerDe returns, or the stored
        // settings won't be found.
        var settings = registry.getSettings().getEngineConfiguration("ollama");
        // Both casts assume the stored configuration is a LegacyAISettings holding
        // OllamaProperties. Any other shape throws ClassCastException.
        var props = (OllamaProperties) ((LegacyAISettings<?>) settings).getProperties();
        return new OllamaCompletionEngine(props);
    }
}
