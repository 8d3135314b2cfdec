package com.renritor.model.ai.engine.ollama;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.*;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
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

class OllamaCompletionEngineTest {
    /**
     * The service accepts this key or no key at all; any other key gives 401.
     */
    private static final String KEY = "ollama-proxy-token";
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    private static final AIEngineRequest HELLO = new AIEngineRequest(List.of(AIMessage.userMessage("hello")), List.of());
    private static final AIEngineRequest TABLES = new AIEngineRequest(List.of(AIMessage.userMessage("list the tables")), List.of(AITestHost.LIST_TABLES));

    @TempDir
    static Path workspace;
    static AIServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        service = AIServiceStandIn.start(KEY, List.of("llama3.2", "qwen2.5"),
            Rule.reply("hello", "Hi from Ollama"),
            Rule.call("tables", "sql_list_tables", "{\"schema\":\"PUBLIC\"}"));
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Stores the settings through the registry; a new registry reads them back through the SerDe
     * and creates the engine with the factory plugin.xml names.
     */
    @SuppressWarnings("unchecked")
    private static OllamaCompletionEngine engine(String token, String model) throws DBException {
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        var properties = ((LegacyAISettings<OllamaProperties>) registry.getSettings().getEngineConfiguration("ollama")).getProperties();
        // The service URL is stored as the hostname, with nothing added here.
        properties.setHostname(service.getBaseUrl());
        properties.setModel(model);
        properties.setToken(token);
        // Stored with the settings and returned unchanged by getContextWindowSize.
        properties.setContextWindowSize(8192);
        registry.saveSettings(registry.getSettings());
        return (OllamaCompletionEngine) new AISettingsRegistry().createEngine("ollama");
    }

    private static AIEngineRequest withImage(String data) {
        return new AIEngineRequest(List.of(new AIMessage(AIMessageType.USER, "hello, see this", null,
            List.of(new AIImageAttachment("a.png", "image/png", data)), null, null)), List.of());
    }

    @Test
    void chatWithImagesAndToolCalls() throws Exception {
        var engine = engine(KEY, "llama3.2");
        AIEngineResponse reply = engine.requestCompletion(MONITOR, new AIEngineRequest(
            List.of(AIMessage.systemMessage("Be brief"), AIMessage.userMessage("hello there")), List.of()));
        assertEquals(List.of("Hi from Ollama"), reply.choices());
        // Prompt is 2 + 2 words for "Be brief" and "hello there"; completion is 3 for "Hi from
        // Ollama".
        assertEquals(new AIUsage(4, 0, 3, 0), reply.usage());

        // The stand-in decodes each image as base64, as Ollama does
        assertEquals(List.of("Hi from Ollama"), engine.requestCompletion(MONITOR, withImage("iVBORw0KGgo=")).choices());
        // The engine passes a payload that is not base64 through unchanged, and the service
        // refuses it with 400.
        DBException badImage = assertThrows(DBException.class, () -> engine.requestCompletion(MONITOR, withImage("not base64!")));
        assertTrue(badImage.getMessage().contains("(400)") && badImage.getMessage().contains("illegal base64"), badImage.getMessage());

        AIFunctionCall call = engine.requestCompletion(MONITOR, TABLES).functionCall();
        assertEquals("sql_list_tables", call.getFunctionName());
        // Arguments arrive parsed into a map from the rule's JSON string.
        assertEquals(Map.of("schema", "PUBLIC"), call.getArguments());
        // The stand-in refuses a tool message that names no function an assistant message called
        AIEngineResponse afterCall = engine.requestCompletion(MONITOR, new AIEngineRequest(List.of(
            AIMessage.userMessage("list the tables"),
            AIMessage.functionMessage(call, new AIFunctionResult(AIFunctionType.INFORMATION, "ORDERS, CUSTOMERS"))), List.of(AITestHost.LIST_TABLES)));
        // The result goes back tied to its call, so the tool message names sql_list_tables and the
        // service answers with the result text.
        assertEquals(List.of("ORDERS, CUSTOMERS"), afterCall.choices());
    }

    @Test
    void streaming() throws Exception {
        var engine = engine(KEY, "llama3.2");
        List<Object> events = new ArrayList<>();
        AIEngineResponseConsumer consumer = new AIEngineResponseConsumer() {
            public void nextChunk(String chunk) { events.add(chunk); }
            public void functionCall(AIFunctionCall functionCall) { events.add(functionCall.getArguments()); }
            public void usage(AIUsage usage) { events.add(usage); }
            public void close(boolean completed) { events.add(completed); }
        };
        engine.requestCompletionStream(MONITOR, HELLO, consumer);
        // Chunks split after each word and keep their space. "hello" counts 1 prompt unit, then
        // usage arrives, then close(true).
        assertEquals(List.of("Hi ", "from ", "Ollama", new AIUsage(1, 0, 3, 0), true), events);
        events.clear();
        engine.requestCompletionStream(MONITOR, TABLES, consumer);
        // The call comes as one event with parsed arguments; "list the tables" counts 3 and the
        // call 1.
        assertEquals(List.of(Map.of("schema", "PUBLIC"), new AIUsage(3, 0, 1, 0), true), events);
    }

    @Test
    void modelsAndStoredSettings() throws Exception {
        var engine = engine(KEY, "qwen2.5");
        List<AIModel> models = engine.getModels(MONITOR);
        assertEquals(List.of("llama3.2", "qwen2.5"), models.stream().map(AIModel::name).toList());
        // Every listed model reports exactly CHAT and no other feature.
        assertTrue(models.stream().allMatch(model -> model.features().equals(Set.of(AIModelFeature.CHAT))));
        assertEquals(8192, engine.getContextWindowSize(MONITOR));

        // Reads the saved file directly, so the keys checked below are the stored names.
        JsonObject stored = JsonParser.parseString(DBWorkbench.getPlatform().getConfigurationController()
            .loadConfigurationFile(AISettingsRegistry.SETTINGS_FILE)).getAsJsonObject()
            .getAsJsonObject("engines").getAsJsonObject("ollama").getAsJsonObject("properties");
        assertEquals(service.getBaseUrl(), stored.get("ollama.hostname").getAsString());
        assertEquals("qwen2.5", stored.get("ollama.model").getAsString());
        assertEquals(8192, stored.get("ollama.context.size").getAsInt());
        assertFalse(stored.toString().contains(KEY), "the token is kept with the secrets");
    }

    @Test
    void errorsAndKeys() throws Exception {
        // A null token sends no key, and the service still answers.
        assertEquals(List.of("Hi from Ollama"), engine(null, "llama3.2").requestCompletion(MONITOR, HELLO).choices(), "no key needed");
        DBException wrongKey = assertThrows(DBException.class, () -> engine("other", "llama3.2").requestCompletion(MONITOR, HELLO));
        assertTrue(wrongKey.getMessage().contains("(401)") && wrongKey.getMessage().contains("unauthorized"), wrongKey.getMessage());
        DBException unknownModel = assertThrows(DBException.class, () -> engine(KEY, "mistral").requestCompletion(MONITOR, HELLO));
        assertTrue(unknownModel.getMessage().contains("(404)") && unknownModel.getMessage().contains("not found, try pulling it first"), unknownModel.getMessage());

        // Null and blank hostnames both fail with the same message.
        for (String host : new String[] {null, "  "}) {
            OllamaProperties properties = new OllamaProperties();
            properties.setHostname(host);
            properties.setModel("llama3.2");
            DBException error = assertThrows(DBException.class, () -> new OllamaCompletionEngine(properties).requestCompletion(MONITOR, HELLO));
            assertEquals("Ollama host is not configured", error.getMessage());
        }
        OllamaProperties unreachable = new OllamaProperties();
        unreachable.setModel("llama3.2");
        // Port 0 takes a free loopback port. Once the block closes the socket, nothing of this
        // test listens there, so getModels meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            unreachable.setHostname("http://127.0.0.1:" + socket.getLocalPort());
        }
        assertThrows(DBException.class, () -> new OllamaCompletionEngine(unreachable).getModels(MONITOR));
    }
}
