package com.renritor.model.ai.engine.anthropic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.*;
import org.jkiss.dbeaver.model.ai.engine.*;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renritor.model.ai.AITestHost;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

class AnthropicCompletionEngineTest {
    private static final String KEY = "sk-ant-stand-in";
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    private static final AIEngineRequest TABLES = new AIEngineRequest(List.of(AIMessage.userMessage("list the tables")), List.of(AITestHost.LIST_TABLES));

    @TempDir
    static Path workspace;
    static AIServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        service = AIServiceStandIn.start(KEY, List.of("claude-test-a 200000 64000 thinking image_input", "claude-test-b"),
            Rule.reply("hello", "Hi from Claude"),
            Rule.call("tables", "sql_list_tables", "{\"schema\":\"PUBLIC\"}"));
        System.setProperty(AnthropicConstants.ENV_BASE_URL, service.getBaseUrl() + "anthropic");
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Sets the ANTHROPIC_* values the properties read; empty ones hide the process environment.
     */
    private static void env(String apiKey, String authToken, String model) {
        System.setProperty(AnthropicConstants.ENV_API_KEY, apiKey == null ? "" : apiKey);
        System.setProperty(AnthropicConstants.ENV_AUTH_TOKEN, authToken == null ? "" : authToken);
        System.setProperty(AnthropicConstants.ENV_MODEL, model == null ? "" : model);
    }

    private static AnthropicProperties settings() throws DBException {
        return (AnthropicProperties) AISettingsRegistry.getInstance().getSettings()
            .getEngineConfiguration(AnthropicModels.CATALOG_PROVIDER_ID).getProperties();
    }

    /**
     * Saves the settings, then creates the engine as the host does: a new registry reads the file
     * through the SerDe and the plugin.xml factory builds the engine.
     */
    private static AnthropicCompletionEngine engine() throws DBException {
        AISettingsRegistry.getInstance().saveSettings(AISettingsRegistry.getInstance().getSettings());
        return (AnthropicCompletionEngine) new AISettingsRegistry().createEngine(AnthropicModels.CATALOG_PROVIDER_ID);
    }

    private static AIEngineRequest request(AIMessage... messages) {
        return new AIEngineRequest(List.of(messages), List.of());
    }

    @Test
    void chat() throws Exception {
        env(KEY, null, null);
        settings().setModel("claude-test-a");
        var engine = engine();
        AIEngineRequest twoSystems = request(
            AIMessage.systemMessage("Be brief"), AIMessage.systemMessage("Ignore this"), AIMessage.userMessage("hello there"));
        AIEngineResponse first = engine.requestCompletion(MONITOR, twoSystems);
        assertEquals(List.of("Hi from Claude"), first.choices());
        // The system prompt is cache creation, then cache read; both count as input
        assertEquals(new AIUsage(4, 0, 3, 0), first.usage());
        assertEquals(new AIUsage(4, 2, 3, 0), engine.requestCompletion(MONITOR, twoSystems).usage());
        assertEquals(List.of("Respond based on system instructions."),
            engine.requestCompletion(MONITOR, request(AIMessage.systemMessage("Be brief"))).choices());
    }

    @Test
    void toolUse() throws Exception {
        env(KEY, null, null);
        var engine = engine();
        AIFunctionCall call = engine.requestCompletion(MONITOR, TABLES).functionCall();
        assertEquals("sql_list_tables", call.getFunctionName());
        assertEquals(Map.of("schema", "PUBLIC"), call.getArguments());
        assertTrue(call.getMessageMetadata().get(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID).matches("toolu_stand_in_\\d+"));
        // The stand-in refuses a tool_result whose id does not match the tool_use before it
        for (AIFunctionCall sent : List.of(call, new AIFunctionCall("sql_list_tables", Map.of("schema", "PUBLIC")))) {
            AIEngineResponse reply = engine.requestCompletion(MONITOR, new AIEngineRequest(List.of(
                AIMessage.userMessage("list the tables"),
                AIMessage.functionMessage(sent, new AIFunctionResult(AIFunctionType.INFORMATION, "ORDERS, CUSTOMERS"))), List.of(AITestHost.LIST_TABLES)));
            assertEquals(List.of("ORDERS, CUSTOMERS"), reply.choices());
        }
    }

    @Test
    void streaming() throws Exception {
        env(KEY, null, null);
        var engine = engine();
        List<Object> events = new ArrayList<>();
        AIEngineResponseConsumer consumer = new AIEngineResponseConsumer() {
            public void nextChunk(String chunk) { events.add(chunk); }
            public void functionCall(AIFunctionCall functionCall) { events.add(functionCall); }
            public void usage(AIUsage usage) { events.add(usage); }
            public void close(boolean completed) { events.add(completed); }
        };
        engine.requestCompletionStream(MONITOR, request(AIMessage.userMessage("hello")), consumer);
        assertEquals(List.of("Hi ", "from ", "Claude", new AIUsage(1, 0, 3, 0), true), events);
        events.clear();
        engine.requestCompletionStream(MONITOR, TABLES, consumer);
        AIFunctionCall call = (AIFunctionCall) events.getFirst();
        assertEquals("sql_list_tables", call.getFunctionName());
        assertEquals(Map.of("schema", "PUBLIC"), call.getArguments());
        assertTrue(call.getMessageMetadata().get(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID).startsWith("toolu_"));
        assertEquals(List.of(new AIUsage(3, 0, 1, 0), true), events.subList(1, 3));
    }

    @Test
    void modelsAndContextWindow() throws Exception {
        env(KEY, null, null);
        AnthropicProperties properties = settings();
        properties.setModel("Claude-Test-A");
        properties.setContextWindowSize(null);
        // The first call loads the catalog that the size comes from
        assertEquals(200000, engine().getContextWindowSize(MONITOR));
        properties.setContextWindowSize(5000);
        assertEquals(5000, engine().getContextWindowSize(MONITOR));
        env(KEY, null, "claude-test-a");
        assertEquals(200000, engine().getContextWindowSize(MONITOR), "a configured size is ignored for ANTHROPIC_MODEL");
        env(KEY, null, "claude-test-b");
        assertEquals(5000, engine().getContextWindowSize(MONITOR), "no catalog size: the configured one");
        properties.setContextWindowSize(null);
        assertEquals(16384, engine().getContextWindowSize(MONITOR));

        List<AIModel> models = engine().getModels(MONITOR);
        assertEquals(List.of("claude-test-a", "claude-test-b"), models.stream().map(AIModel::name).toList());
        assertEquals(Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING, AIModelFeature.REASONING, AIModelFeature.VISION),
            models.getFirst().features());
        assertEquals(64000, models.getFirst().maxOutputTokens());
        assertEquals(Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING), models.get(1).features());
        assertNull(models.get(1).contextWindowSize());
    }

    @Test
    void settingsRules() throws Exception {
        env(null, null, null);
        AnthropicProperties properties = settings();
        properties.setToken("stored-key");
        properties.setTemperature(1.5);
        AISettingsRegistry.getInstance().saveSettings(AISettingsRegistry.getInstance().getSettings());
        assertFalse(Files.readString(workspace.resolve("config").resolve(AISettingsRegistry.SETTINGS_FILE)).contains("stored-key"));
        AISettingsRegistry reread = new AISettingsRegistry();
        var saved = (AnthropicProperties) reread.getSettings().getEngineConfiguration("anthropic").getProperties();
        assertEquals("stored-key", saved.getToken(), "resolved from the profile's secrets");
        assertEquals(1.0, saved.getEffectiveTemperature());

        DBException stored = assertThrows(DBException.class, () -> engine().requestCompletion(MONITOR, request(AIMessage.userMessage("hello"))));
        assertTrue(stored.getMessage().contains("(401)") && stored.getMessage().contains("invalid x-api-key"), stored.getMessage());
        // The stand-in refuses a temperature above 1: the clamped one passes
        env(null, KEY, null);
        assertEquals(List.of("Hi from Claude"), engine().requestCompletion(MONITOR, request(AIMessage.userMessage("hello"))).choices());
        env(null, "wrong", null);
        DBException bearer = assertThrows(DBException.class, () -> engine().requestCompletion(MONITOR, request(AIMessage.userMessage("hello"))));
        assertTrue(bearer.getMessage().contains("Invalid bearer token"), bearer.getMessage());
        env("wrong", KEY, null);
        DBException apiKey = assertThrows(DBException.class, () -> engine().requestCompletion(MONITOR, request(AIMessage.userMessage("hello"))));
        assertTrue(apiKey.getMessage().contains("invalid x-api-key"), apiKey.getMessage());

        String base = service.getBaseUrl() + "anthropic";
        for (String url : List.of(base, base + "/", base + "/v1", base + "/v1/")) {
            System.setProperty(AnthropicConstants.ENV_BASE_URL, url);
            assertEquals(base + "/v1/", properties.getEffectiveBaseUrl());
        }
        assertTrue(properties.isModelSelectionSupported());
        env(KEY, null, "Claude-Env");
        assertFalse(properties.isModelSelectionSupported());
        assertEquals("claude-env", properties.getEffectiveModel());
    }
}
