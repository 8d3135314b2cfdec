// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;

/**
 * The AI settings: each engine's configuration, and the active engine, which the default
 * configuration uses.
 */
public class AISettings {
    private final Map<String, AIEngineSettings> engines = new LinkedHashMap<>();
    private String activeEngine;

    public AISettings(String activeEngine) {
        this.activeEngine = activeEngine;
    }

    public String getActiveEngine() {
        return activeEngine;
    }

    public void setActiveEngine(String activeEngine) {
        this.activeEngine = activeEngine;
    }

    @NotNull
    public AIEngineSettings getEngineConfiguration(@NotNull String engineId) throws DBException {
        AIEngineSettings settings = engines.get(engineId);
        if (settings == null) {
            throw new DBException("AI engine '" + engineId + "' is not registered");
        }
        return settings;
    }

    public void setEngineConfiguration(@NotNull String engineId, @NotNull AIEngineSettings settings) {
        engines.put(engineId, settings);
    }

    public Map<String, AIEngineSettings> getEngineConfigurations() {
        return Collections.unmodifiableMap(engines);
    }

    @NotNull
    public AIConfigurationProfile getDefaultConfiguration() {
        return new AIConfigurationProfile(AIConfigurationProfile.DEFAULT_PROFILE_ID, activeEngine);
    }
}
