package com.renritor.model.ai.engine.gemini;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

public class GeminiFactory extends AIEngineFactory<GeminiCompletionEngine> {

    public GeminiFactory(@NotNull AISettingsRegistry registry) {
        super(registry);
    }

    @NotNull
    @Override
    public GeminiCompletionEngine createEngine() throws DBException {
        // This is an unchecked cast. It relies on the registry storing this id's entry in the
        // shape GeminiSettingsSerDe produces.
        LegacyAISettings<GeminiProperties> engineConfig = (LegacyAISettings<GeminiProperties>) registry.getSettings()
            .getEngineConfiguration(GeminiEngineDescriptor.ID);
        return new GeminiCompletionEngine(engineConfig.getProperties());
    }

}
