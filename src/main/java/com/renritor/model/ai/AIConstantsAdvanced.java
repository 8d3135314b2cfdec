package com.renritor.model.ai;

/**
 * AI-related constants
 */
public class AIConstantsAdvanced {
    public static final String ENABLE_AI_SUGGESTION = "ai.enableSuggestion";

    public static final String AI_USE_FOREIGN_KEYS = "ai.useForeignKeys";
    public static final String AI_USE_CONSTRAINTS = "ai.useConstraints";
    public static final String AI_SEND_PREVIOUS_ANSWERS = "ai.sendPreviousAnswers";
    public static final String AI_FORMAT_QUERY = "ai.formatSqlQuery";

    public static final String AI_JOIN_RULE = "ai.joinRule";

    // Engines
    public static final String AZURE_ENGINE = "azure-openai";
    public static final String GEMINI_ENGINE = "google-gemini";
    public static final String OLLAMA_ENGINE = "ollama";

    // Engine options
    public static final String GEMINI_TOKEN = "gemini.token";
    /**
     * AzureSettings reads these two keys, and the "azure-openai" engine id, as literal strings.
     * Changing a value here does not change what it looks up, so keep both in step.
     */
    public static final String AZURE_ENDPOINT_URL = "azure.endpoint.url";
    public static final String AZURE_DEPLOYMENT = "azure.deployment";
    public static final String OLLAMA_HOSTNAME = "ollama.hostname";
    public static final String OLLAMA_MODEL = "ollama.model";
    public static final String OLLAMA_CONTEXT_SIZE = "ollama.context.size";

}
