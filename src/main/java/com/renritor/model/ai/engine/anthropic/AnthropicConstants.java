package com.renritor.model.ai.engine.anthropic;

/**
 * Preference key, environment variable names, and Messages API block types and field names used by
 * the engine.
 */
public class AnthropicConstants {
    public static final String ANTHROPIC_MODEL = "anthropic_model";
    public static final String ENV_BASE_URL = "ANTHROPIC_BASE_URL";
    public static final String ENV_API_KEY = "ANTHROPIC_API_KEY";
    public static final String ENV_AUTH_TOKEN = "ANTHROPIC_AUTH_TOKEN";
    public static final String ENV_MODEL = "ANTHROPIC_MODEL";
    public static final String TYPE_TOOL_USE = "tool_use";
    public static final String TYPE_TOOL_RESULT = "tool_result";
    /**
     * Also the metadata key that carries a tool use id from a response to the matching
     * tool_result.
     */
    public static final String TOOL_RESULT_TOOL_USE_ID = "tool_use_id";
    public static final String TOOL_RESULT_TYPE = "type";
    public static final String TOOL_RESULT_CONTENT = "content";
    public static final String TOOL_RESULT_TOOL_NAME = "name";
    public static final String TOOL_RESULT_TOOL_INPUT = "input";

    private AnthropicConstants() {}
}
