package com.renritor.model.ai.gemini;

import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;
import org.jkiss.utils.CommonUtils;

public class GeminiSettings {
    /**
     * Looks up the "google-gemini" engine configuration once, when the class loads; token() reads
     * its properties on each call.
     */
    public static final GeminiSettings INSTANCE = new GeminiSettings(
        AISettingsRegistry.getInstance().getSettings().getEngineConfiguration("google-gemini")
    );

    private final AIEngineSettings settings;

    private GeminiSettings(AIEngineSettings settings) {
        this.settings = settings;
    }

    public String token() {
        return (String) settings.getProperties().get("gemini.token");
    }

    public int maxTokens() {
        // Fixed at 30 * 1024 = 30720, not read from settings.
        return 30 * 1024;
    }

    public boolean isValidConfiguration() {
        // A missing or blank token counts as not configured.
        return token() != null && !token().isBlank();
    }

    public boolean isLoggingEnabled() {
        return CommonUtils.toBoolean(settings.getProperties().get("gpt.log.query"));
    }
}
