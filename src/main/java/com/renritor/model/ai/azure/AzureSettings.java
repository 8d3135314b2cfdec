package com.renritor.model.ai.azure;

import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;
import org.jkiss.dbeaver.model.ai.openai.OpenAISettings;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class AzureSettings {
    public static final AzureSettings INSTANCE = new AzureSettings(
        AISettingsRegistry.getInstance().getSettings().getEngineConfiguration("azure-openai")
    );
    private final AIEngineSettings settings;

    private AzureSettings(AIEngineSettings settings) {
        this.settings = settings;
    }

    public String url() {
        return CommonUtils.toString(this.settings.getProperties().get("azure.endpoint.url"), "");
    }

    public String deployment() {
        return CommonUtils.toString(this.settings.getProperties().get("azure.deployment"), "");
    }

    /**
     * The engine's own "gpt.token" property wins. Otherwise the global preference of the same name
     * is used.
     */
    public String token() {
        var token = settings.getProperties().get("gpt.token");
        if (token != null) {
            return token.toString();
        }
        return DBWorkbench.getPlatform().getPreferenceStore().getString("gpt.token");
    }

    /**
     * Requires valid OpenAI settings plus both Azure keys. Only presence is checked, so an empty
     * URL or deployment still passes.
     */
    public boolean isValidConfiguration() {
        if (!OpenAISettings.INSTANCE.isValidConfiguration())  return false;
        if (this.settings.getProperties().get("azure.endpoint.url") == null) {
            return false;
        }
        if (this.settings.getProperties().get("azure.deployment") == null) {
            return false;
        }

        return true;
    }
}
