package com.renritor.model.ai.gemini;

public class GeminiEngineDescriptor {
    /**
     * GeminiSettingsSerDe returns this from getId, so both always share one ID.
     */
    public static final String ID = "google-gemini";
}
