package com.renritor.model.ai.engine.openai;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

public class OpenAIEngineProFactory extends AIEngineFactory<OpenAIEnginePro<OpenAIPropertiesPro>> {

    public OpenAIEngineProFactory(@NotNull AISettingsRegistry registry) {
        super(registry);
    }

    @NotNull
    @Override
    protected OpenAIEnginePro<OpenAIPropertiesPro> createEngine() throws DBException {
        // "openai-pro" must match the id of OpenAIProSettingsSerDe for the lookup to find these
        // settings.
        var settings = registry.getSettings().getEngineConfiguration("openai-pro");
        // This assumes the stored settings are a LegacyAISettings holding OpenAIPropertiesPro. A
        // mismatch throws ClassCastException.
        var props = (OpenAIPropertiesPro) ((LegacyAISettings<?>) settings).getProperties();
        return new OpenAIEnginePro<>(props);
    }
}
