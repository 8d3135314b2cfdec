package com.renritor.model.ai.engine.gemini;

/**
 * Holds the id that links the Gemini factory with its settings serializer.
 */
public class GeminiEngineDescriptor {
    public static final String ID = "google-gemini";
}
