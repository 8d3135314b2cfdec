// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

/**
 * Settings that hold one properties object, and the engine to use where this one is not available.
 */
public class LegacyAISettings<PROPERTIES extends AIEngineProperties> implements AIEngineSettings {
    private PROPERTIES properties;
    private String fallbackEngineId;

    public LegacyAISettings(PROPERTIES properties) {
        this.properties = properties;
    }

    @Override
    public PROPERTIES getProperties() {
        return properties;
    }

    public String getFallbackEngineId() {
        return fallbackEngineId;
    }

    public void setFallbackEngineId(String fallbackEngineId) {
        this.fallbackEngineId = fallbackEngineId;
    }
}
