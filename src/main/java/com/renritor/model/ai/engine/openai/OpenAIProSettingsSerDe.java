package com.renritor.model.ai.engine.openai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;

public class OpenAIProSettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<OpenAIPropertiesPro>> {

    /**
     * The type token keeps the generic properties type, so Gson builds OpenAIPropertiesPro and not
     * a plain map.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<OpenAIPropertiesPro>>(){}.getType();

    @NotNull
    @Override
    public String getId() {
        return "openai-pro";
    }

    @NotNull
    @Override
    public JsonObject serialize(@NotNull AIEngineSettings settings, Gson gson) {
        return gson.toJsonTree(settings, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<OpenAIPropertiesPro> deserialize(@Nullable JsonObject jsonObject, Gson gson) {
        LegacyAISettings<OpenAIPropertiesPro> settings;
        // Missing JSON gives default OpenAIPropertiesPro instead of null.
        if (jsonObject == null) {
            settings = new LegacyAISettings<>(new OpenAIPropertiesPro());
        } else {
            settings = gson.fromJson(jsonObject, TYPE);
        }
        // This is set after both branches, so defaults and parsed settings always point to
        // "openai". A value read from JSON is overwritten.
        settings.setFallbackEngineId("openai");
        return settings;
    }
}
