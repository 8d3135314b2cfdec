package com.renritor.model.ai.azure;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.LegacyAISettings;

public class AzureAISettingsSerDe implements AIEngineSettingsSerDe<LegacyAISettings<AzureProperties>> {
    
    /**
     * The TypeToken keeps the AzureProperties type argument, which Gson would otherwise lose to
     * erasure when writing or reading the settings.
     */
    private static final Type TYPE = new TypeToken<LegacyAISettings<AzureProperties>>(){}.getType();

    @NotNull
    @Override
    public String getId() {
        return "azure-openai";
    }

    @NotNull
    @Override
    public JsonObject serialize(@NotNull AIEngineSettings configuration, Gson gson) {
        return gson.toJsonTree(configuration, TYPE).getAsJsonObject();
    }

    @NotNull
    @Override
    public LegacyAISettings<AzureProperties> deserialize(@Nullable JsonObject jsonObject, Gson gson) {
        // With no stored settings, return defaults built from fresh AzureProperties instead of
        // null.
        if (jsonObject == null) {
            return new LegacyAISettings<>(new AzureProperties());
        }
        return gson.fromJson(jsonObject, TYPE);
    }
}
