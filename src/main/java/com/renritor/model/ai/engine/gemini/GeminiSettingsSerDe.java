package com.renritor.model.ai.engine.gemini;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;

/**
 * Converts Gemini engine settings to and from JSON under GeminiEngineDescriptor.ID.
 */
public class GeminiSettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<GeminiProperties>> {

    /**
     * This generic type token keeps GeminiProperties typed when Gson reads the nested properties.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<GeminiProperties>>() {}.getType();

    @NotNull
    public String getId() {
        return GeminiEngineDescriptor.ID;
    }

    @NotNull
    public JsonObject serialize(
        @NotNull AIEngineSettings configuration,
        Gson gson
    ) {
        return gson.toJsonTree(configuration, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<GeminiProperties> deserialize(
        @Nullable JsonObject jsonObject,
        Gson gson
    ) {
        // Missing JSON yields default Gemini properties instead of null.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new GeminiProperties());
        }
        return gson.fromJson(jsonObject, TYPE);
    }
}
