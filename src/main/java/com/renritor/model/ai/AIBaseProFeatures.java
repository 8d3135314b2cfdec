package com.renritor.model.ai;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;

/**
 * Features whose use is recorded.
 */
public enum AIBaseProFeatures {
    AI_MCP("ai.mcp");

    private static final Log log = Log.getLog(AIBaseProFeatures.class);

    private final String featureId;

    AIBaseProFeatures(@NotNull String featureId) {
        this.featureId = featureId;
    }

    /**
     * Records that the feature was used, with the given details, to the log.
     */
    public void use(@NotNull Map<String, ?> parameters) {
        // The parameters are written through the map's own toString, so every key and value lands
        // in one log line.
        log.info("Feature used: " + featureId + " " + parameters);
    }
}
