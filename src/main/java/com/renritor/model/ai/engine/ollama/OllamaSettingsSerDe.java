package com.renritor.model.ai.engine.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;

public class OllamaSettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<OllamaProperties>> {

    /**
     * The type token keeps the generic argument, so Gson reads nested properties as
     * OllamaProperties instead of a raw map.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<OllamaProperties>>(){}.getType();

    @NotNull
    @Override
    public String getId() {
        return "ollama";
    }

    @NotNull
    @Override
    public JsonObject serialize(@NotNull AIEngineSettings configuration, Gson gson) {
        return gson.toJsonTree(configuration, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<OllamaProperties> deserialize(@Nullable JsonObject jsonObject, Gson gson) {
        // With no stored JSON, default Ollama properties are returned, so callers never get null.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new OllamaProperties());
        }
        // The same TYPE is used both ways, so the round trip keeps the properties type.
        return gson.fromJson(jsonObject, TYPE);
    }
}
