package com.renritor.model.ai.engine.anthropic;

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
 * Converts Anthropic engine settings to and from JSON under {@link AnthropicModels#CATALOG_PROVIDER_ID}.
 */
public class AnthropicSettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<AnthropicProperties>> {

    /**
     * Keeps AnthropicProperties typed when Gson reads the nested properties.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<AnthropicProperties>>() {}.getType();

    @NotNull
    @Override
    public String getId() {
        // This id must match the one AnthropicFactory reads, or the factory would not find the
        // entry this class writes.
        return AnthropicModels.CATALOG_PROVIDER_ID;
    }

    @NotNull
    @Override
    public JsonObject serialize(@NotNull AIEngineSettings configuration, Gson gson) {
        // Written through TYPE, so the entry has the shape that AnthropicFactory casts back to.
        return gson.toJsonTree(configuration, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<AnthropicProperties> deserialize(@Nullable JsonObject jsonObject, Gson gson) {
        // Missing JSON yields default properties instead of null.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new AnthropicProperties());
        }
        // Properties missing from the JSON are left as Gson leaves them; only a missing object as
        // a whole gets defaults.
        return gson.fromJson(jsonObject, TYPE);
    }
}
