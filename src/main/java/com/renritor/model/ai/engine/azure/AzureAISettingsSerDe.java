package com.renritor.model.ai.engine.azure;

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
 * Converts Azure engine settings to and from JSON under the azure-openai id.
 */
public class AzureAISettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<AzureAIProperties>> {

    /**
     * This generic type token lets Gson reproduce AzureAIProperties inside LegacyAISettings
     * instead of an untyped map.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<AzureAIProperties>>() {}.getType();

    @NotNull
    public String getId() {
        return AzureAICompletionEngine.AZURE_ENGINE;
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
    public LegacyAISettings<AzureAIProperties> deserialize(
        @Nullable JsonObject jsonObject,
        Gson gson
    ) {
        // Missing JSON yields default properties rather than null, so callers always get settings.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new AzureAIProperties());
        }
        return gson.fromJson(jsonObject, TYPE);
    }
}
