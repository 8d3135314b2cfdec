package com.renritor.model.ai.engine.openai;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AITranscriptResult;
import com.renritor.model.ai.rag.AIEmbeddingRequest;
import com.renritor.model.ai.rag.AIEmbeddingResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.*;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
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

class OpenAIEngineProTest {
    private static final String KEY = "sk-stand-in";
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    @TempDir
    static Path workspace;
    static AIServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        // Empty properties hide any OPENAI_* variables of the process environment
        System.setProperty(OpenAIProperties.ENV_API_KEY, "");
        System.setProperty(OpenAIProperties.ENV_BASE_URL, "");
        service = AIServiceStandIn.start(KEY, List.of("gpt-4o", "text-embedding-3-small"),
            Rule.reply("hello", "Hi from the stand-in"),
            Rule.call("tables", "sql_list_tables", "{\"schema\":\"PUBLIC\"}"));
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Stores the settings through the registry, then creates the engine as the host does: a new
     * registry reads the saved file, the plugin.xml entry names the SerDe and the factory.
     */
    @SuppressWarnings("unchecked")
    private static OpenAIEnginePro<OpenAIPropertiesPro> engine(String token, Map<String, Object> changes) throws DBException {
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        var settings = (LegacyAISettings<OpenAIPropertiesPro>) registry.getSettings().getEngineConfiguration("openai-pro");
        OpenAIPropertiesPro properties = settings.getProperties();
        properties.setToken(token);
        // The service URL ends with a slash, so the stored base URL ends in "/v1".
        properties.setBaseUrl(service.getBaseUrl() + "v1");
        // A missing "dimension" stores null, which gives the 1536-entry vectors seen in
        // embeddings().
        properties.setEmbeddingDimension((Integer) changes.get("dimension"));
        // Only the presence of "account" matters; its value is never read.
        properties.setChatGptAccountAuthentication(changes.containsKey("account"));
        registry.saveSettings(registry.getSettings());
        return (OpenAIEnginePro<OpenAIPropertiesPro>) new AISettingsRegistry().createEngine("openai-pro");
    }

    @Test
    void chatBlockingAndStreaming() throws Exception {
        var engine = engine(KEY, Map.of());
        AIEngineResponse reply = engine.requestCompletion(MONITOR, new AIEngineRequest(
            List.of(AIMessage.systemMessage("Be brief"), AIMessage.userMessage("hello there")), List.of()));
        assertEquals(List.of("Hi from the stand-in"), reply.choices());
        // Prompt is 4 for "Be brief" and "hello there"; completion is 4 for the four words of the
        // reply.
        assertEquals(new AIUsage(4, 0, 4, 0), reply.usage());

        AIEngineRequest tablesRequest = new AIEngineRequest(List.of(AIMessage.userMessage("list the tables")), List.of(AITestHost.LIST_TABLES));
        AIFunctionCall call = engine.requestCompletion(MONITOR, tablesRequest).functionCall();
        assertEquals("sql_list_tables", call.getFunctionName());
        assertEquals(Map.of("schema", "PUBLIC"), call.getArguments());
        AIEngineResponse afterCall = engine.requestCompletion(MONITOR, new AIEngineRequest(List.of(
            AIMessage.userMessage("list the tables"),
            AIMessage.functionMessage(call, new AIFunctionResult(AIFunctionType.INFORMATION, "ORDERS, CUSTOMERS"))), List.of(AITestHost.LIST_TABLES)));
        assertEquals(List.of("ORDERS, CUSTOMERS"), afterCall.choices(), "the result goes back as a tool message");

        List<Object> events = new ArrayList<>();
        AIEngineResponseConsumer consumer = new AIEngineResponseConsumer() {
            public void nextChunk(String chunk) { events.add(chunk); }
            public void functionCall(AIFunctionCall functionCall) { events.add(functionCall); }
            public void usage(AIUsage usage) { events.add(usage); }
            public void close(boolean completed) { events.add(completed); }
        };
        engine.requestCompletionStream(MONITOR, new AIEngineRequest(List.of(AIMessage.userMessage("hello")), List.of()), consumer);
        // Streamed chunks end with their space, and "hello" counts 1 prompt unit.
        assertEquals(List.of("Hi ", "from ", "the ", "stand-in", new AIUsage(1, 0, 4, 0), true), events);
        events.clear();
        engine.requestCompletionStream(MONITOR, tablesRequest, consumer);
        // The call is the first event and close(true) the last; the events between them are not
        // checked.
        assertEquals(Map.of("schema", "PUBLIC"), ((AIFunctionCall) events.getFirst()).getArguments());
        assertEquals(true, events.getLast());

        assertEquals(List.of("gpt-4o", "text-embedding-3-small"), engine.getModels(MONITOR).stream().map(AIModel::name).toList());
    }

    @Test
    void settingsRulesAndMissingToken() throws Exception {
        OpenAIProSettingsSerDe serDe = new OpenAIProSettingsSerDe();
        // Null JSON gives a settings object with defaults instead of failing.
        var defaults = serDe.deserialize(null, new Gson());
        assertEquals("openai", defaults.getFallbackEngineId(), "missing JSON gives defaults");
        assertNull(defaults.getProperties().getToken());
        assertEquals(1536, defaults.getProperties().getEmbeddingDimension());
        JsonObject json = serDe.serialize(defaults, new Gson());
        // A fallback id in the JSON is replaced with "openai" on read.
        json.addProperty("fallbackEngineId", "other");
        // Properties are read by their JSON names, such as "transcribe.model".
        json.getAsJsonObject("properties").addProperty("transcribe.model", "whisper-2");
        var read = serDe.deserialize(json, new Gson());
        assertEquals("openai", read.getFallbackEngineId(), "the fallback read from JSON is overwritten");
        assertEquals("whisper-2", read.getProperties().getTranscribeModel());
        // whisper-1 applies when no transcription model is stored.
        assertEquals("whisper-1", new OpenAIPropertiesPro().getTranscribeModel());

        // Null and blank tokens both fail at request time with the same message.
        for (String token : new String[] {null, "  "}) {
            OpenAIPropertiesPro properties = new OpenAIPropertiesPro();
            properties.setToken(token);
            DBException error = assertThrows(DBException.class, () -> new OpenAIEnginePro<>(properties)
                .requestCompletion(MONITOR, new AIEngineRequest(List.of(AIMessage.userMessage("hello")), List.of())));
            assertEquals("OpenAI API token is not set", error.getMessage());
        }
    }

    @Test
    void embeddings() throws Exception {
        // The stand-in refuses a body without the published names ("dimensions", "float")
        AIEmbeddingRequest request = new AIEmbeddingRequest(List.of("select id from orders", "customer name"));
        AIEmbeddingResponse response = engine(KEY, Map.of()).embedTexts(MONITOR, request);
        assertEquals(2, response.vectors().size());
        assertEquals(1536, response.vectors().get(1).length);
        // 4 words of "select id from orders" plus 2 of "customer name" give 6 prompt tokens.
        assertEquals(6, response.promptTokens());
        assertEquals("text-embedding-3-small", response.model());

        // A stored dimension of 64 is sent, and the vectors come back with 64 entries.
        assertEquals(64, engine(KEY, Map.of("dimension", 64)).embedTexts(MONITOR, request).vectors().getFirst().length);

        // Account mode refuses embeddings even with a valid token.
        DBException error = assertThrows(DBException.class, () -> engine(KEY, Map.of("account", true)).embedTexts(MONITOR, request));
        assertEquals("Embeddings are not available when authenticated with a ChatGPT account", error.getMessage());
    }

    @Test
    void transcription() throws Exception {
        // 16000 Hz, 16-bit mono is 2 bytes per frame, so 48000 bytes are 24000 frames, 1.5
        // seconds.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        byte[] pcm = new byte[24000 * 2];
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 24000), AudioFileFormat.Type.WAVE, wav);
        AIAudioStream audio = AIAudioStream.fromBytes(format, "audio/wav", wav.toByteArray());

        AITranscriptResult result = engine(KEY, Map.of()).createSpeechTranscription(audio);
        assertEquals("1.5 seconds of audio transcribed by whisper-1", result.text());
        // Usage is counted in whole seconds, so 1.5 seconds is reported as 2.
        assertEquals(Duration.ofSeconds(2), result.usage().duration());

        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.language", "German");
        // With a language preference set, the transcription request carries a prompt that names
        // the language.
        assertEquals("1.5 seconds of audio transcribed by whisper-1. Prompt: Use language German in your responses",
            engine(KEY, Map.of()).createSpeechTranscription(audio).text());

        DBException error = assertThrows(DBException.class, () -> engine("wrong", Map.of()).createSpeechTranscription(audio));
        // Both the service's status and its error text reach the DBException message.
        assertTrue(error.getMessage().contains("Service API error (401)"), error.getMessage());
        assertTrue(error.getMessage().contains("Incorrect API key provided"), error.getMessage());
    }
}
