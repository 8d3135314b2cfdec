package com.renritor.model.ai.gemini;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renritor.model.ai.engine.gemini.GeminiProperties;

import java.lang.reflect.Type;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;

public class GeminiSettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<GeminiProperties>> {
    
    /**
     * The TypeToken keeps the GeminiProperties type argument, which Gson would otherwise lose to
     * erasure when writing or reading the settings.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<GeminiProperties>>(){}.getType();

    @NotNull
    @Override
    public String getId() {
        return GeminiEngineDescriptor.ID;
    }

    @NotNull
    @Override
    public JsonObject serialize(@NotNull AIEngineSettings configuration, Gson gson) {
        return gson.toJsonTree(configuration, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<GeminiProperties> deserialize(@Nullable JsonObject jsonObject, Gson gson) {
        // With no stored settings, return defaults built from fresh GeminiProperties instead of
        // null.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new GeminiProperties());
        }
        return gson.fromJson(jsonObject, TYPE);
    }
}
