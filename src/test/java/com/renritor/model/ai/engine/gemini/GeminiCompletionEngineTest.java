package com.renritor.model.ai.engine.gemini;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.engine.gemini.dto.GeminiCandidate;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateRequest;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalog;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionPluginDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

class GeminiCompletionEngineTest {
    /**
     * The service started below accepts only this token; engines built with another token are
     * refused with 401.
     */
    private static final String KEY = "gemini-key";
    private static final String MODEL = "gemini-2.5-flash";
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    @TempDir
    static Path workspace;
    static AIServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        // Set before any registry is used, so saved settings go to this run's temporary workspace
        // and each run starts with none.
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        service = AIServiceStandIn.start(KEY, List.of(MODEL, "gemini-lite"),
            Rule.reply("hello", "Hi from Gemini"), Rule.call("catalogs", "list_catalog_names", "{}"));
        // Points every Gemini client built in this class at the local service; the settings test
        // changes this property and then puts it back.
        System.setProperty(GeminiProperties.ENV_BASE_URL, service.getBaseUrl());
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @SuppressWarnings("unchecked")
    private static GeminiProperties settings(AISettingsRegistry registry) throws DBException {
        return ((LegacyAISettings<GeminiProperties>) registry.getSettings().getEngineConfiguration("google-gemini")).getProperties();
    }

    /** The engine as the host creates it, from saved settings through plugin.xml's factory. */
    private static GeminiCompletionEngine engine(String model) throws DBException {
        // The shared registry saves the settings, then a fresh registry reads the saved file, so
        // the engine is built from the stored form and not from the objects set here.
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        settings(registry).setToken(KEY);
        settings(registry).setModel(model);
        registry.saveSettings(registry.getSettings());
        return (GeminiCompletionEngine) new AISettingsRegistry().createEngine("google-gemini");
    }

    private static AIEngineRequest request(String user, List<AIFunctionDescriptor> functions) {
        return new AIEngineRequest(List.of(AIMessage.userMessage(user)), functions);
    }

    /** Keeps the last request it sent; answers with the given answer, when set, in the service's place. */
    private static class RecordingEngine extends GeminiCompletionEngine {
        /**
         * Set on every generateContent call, including calls where answer replaces the service.
         */
        GeminiGenerateRequest sent;
        GeminiGenerateResponse answer;

        RecordingEngine(String model, String token) {
            super(new GeminiProperties());
            properties.setToken(token);
            properties.setModel(model);
        }

        @Override
        protected GeminiClient createClient() {
            return new GeminiClient(properties.getEffectiveBaseUrl()) {
                @Override
                public GeminiGenerateResponse generateContent(DBRProgressMonitor monitor, String apiKey, GeminiGenerateRequest request, String modelName) throws DBException {
                    sent = request;
                    // With answer null the request still goes to the service, so a RecordingEngine
                    // records the request and still gets a real reply.
                    return answer != null ? answer : super.generateContent(monitor, apiKey, request, modelName);
                }
            };
        }
    }

    @Test
    void chat() throws Exception {
        GeminiCompletionEngine engine = engine(MODEL);
        // Two leading system messages, a user and assistant exchange, then one more system message
        // after that exchange.
        List<AIMessage> messages = List.of(AIMessage.systemMessage("Be brief."), AIMessage.systemMessage("No jokes."),
            AIMessage.userMessage("hello there"), new AIMessage(AIMessageType.ASSISTANT, "Hi"), AIMessage.systemMessage("Late rule."),
            AIMessage.userMessage("say hello"));
        AIEngineResponse response = engine.requestCompletion(MONITOR, new AIEngineRequest(messages, List.of()));
        assertEquals(List.of("Hi from Gemini"), response.choices());
        // Prompt words: 4 of the system instruction, 2 + 1 + 2 + 2 of the turns; 3 answered
        assertEquals(new AIUsage(11, 0, 3, 0), response.usage());

        RecordingEngine recording = new RecordingEngine(MODEL, KEY);
        recording.requestCompletion(MONITOR, new AIEngineRequest(messages, List.of()));
        assertEquals(List.of("Be brief.", "No jokes."), recording.sent.systemInstruction().parts().stream().map(p -> p.text()).toList());
        // Only the leading system messages become the system instruction. The later one is sent as
        // a user turn of its own and is not merged into the next user turn, which gives user,
        // model, user, user.
        assertEquals(List.of("user", "model", "user", "user"), recording.sent.contents().stream().map(c -> c.role()).toList());

        AIMessage gif = new AIMessage(AIMessageType.USER, "what is this", null, List.of(new AIImageAttachment("anim.gif", "image/gif", "R0lGODlh")), null, null);
        // A GIF attachment makes the request fail with DBException; the message starts with the
        // sentence checked below and may go on after it.
        DBException refused = assertThrows(DBException.class, () -> new RecordingEngine(MODEL, KEY).requestCompletion(MONITOR, new AIEngineRequest(List.of(gif), List.of())));
        assertTrue(refused.getMessage().startsWith("Image 'anim.gif' is a GIF, which Gemini does not support."), refused.getMessage());

        // A blocked answer: a candidate without content
        recording.answer = new GeminiGenerateResponse(List.of(new GeminiCandidate(null, "SAFETY", 0)),
            new GeminiGenerateResponse.UsageMetadata(2, 0, 0, 0, 2), MODEL, "blocked");
        // With answer set, no call reaches the service. A candidate without content fails, and its
        // finish reason goes into the message.
        assertEquals("Gemini returned no content (finish reason SAFETY)",
            assertThrows(DBException.class, () -> recording.requestCompletion(MONITOR, request("hello", List.of()))).getMessage());
    }

    @Test
    void functionCalls() throws Exception {
        GeminiCompletionEngine engine = engine(MODEL);
        // All registered plugin functions are sent as tools; the rule set up in start() for
        // "catalogs" answers with a call to list_catalog_names.
        List<AIFunctionDescriptor> functions = List.copyOf(AIFunctionPluginDescriptor.getFunctions());
        AIFunctionCall call = engine.requestCompletion(MONITOR, request("list the catalogs", functions)).functionCall();
        assertEquals("list_catalog_names", call.getFunctionName());
        // Metadata values are strings. The index is the call's position among the calls of its
        // response, 0 for the first.
        assertEquals("0", call.getMessageMetadata().get("geminiFunctionCallIndex"));
        assertNotNull(call.getMessageMetadata().get("geminiResponseId"));
        assertNotNull(call.getMessageMetadata().get("thoughtSignature"));

        // A second call of the same response whose result came first: both calls go back in one
        // model turn in their original order, their responses in the next turn in the same order
        Map<String, String> secondMetadata = new HashMap<>(call.getMessageMetadata());
        // Same response id and thought signature as the first call; only the index changes, to 1.
        secondMetadata.put("geminiFunctionCallIndex", "1");
        AIFunctionCall second = new AIFunctionCall("read_table_data", Map.of("table", "T1"), secondMetadata);
        List<AIMessage> messages = List.of(AIMessage.userMessage("list the catalogs"),
            AIMessage.functionMessage(second, new AIFunctionResult(AIFunctionType.INFORMATION, "ID\n1")),
            AIMessage.functionMessage(call, new AIFunctionResult(AIFunctionType.INFORMATION, "CAT1,CAT2")));
        AIEngineResponse answer = engine.requestCompletion(MONITOR, new AIEngineRequest(messages, functions));
        // The joined text puts the result of index 0 before that of index 1, though the messages
        // carried them the other way round.
        assertEquals(List.of("CAT1,CAT2\nID\n1"), answer.choices());
    }

    @Test
    void streaming() throws Exception {
        // Records every callback in order, so one list assertion checks chunks, calls, usage and
        // the close flag together.
        List<Object> received = new ArrayList<>();
        AIEngineResponseConsumer consumer = new AIEngineResponseConsumer() {
            public void nextChunk(String chunk) { received.add(chunk); }
            public void functionCall(AIFunctionCall call) { received.add(call.getFunctionName() + call.getMessageMetadata().get("geminiFunctionCallIndex")); }
            public void usage(AIUsage usage) { received.add(usage); }
            public void close(boolean completed) { received.add(completed); }
        };
        GeminiCompletionEngine engine = engine(MODEL);
        engine.requestCompletionStream(MONITOR, request("hello world", List.of()), consumer);
        // The reply arrives word by word, each chunk keeping its trailing space. Usage comes once
        // after the last chunk, then close(true); "hello world" counts 2 and the reply 3.
        assertEquals(List.of("Hi ", "from ", "Gemini", new AIUsage(2, 0, 3, 0), true), received);
        received.clear();
        engine.requestCompletionStream(MONITOR, request("the catalogs", List.copyOf(AIFunctionPluginDescriptor.getFunctions())), consumer);
        // A streamed call reaches functionCall with index 0, and the call counts as 1 completion
        // unit.
        assertEquals(List.of("list_catalog_names0", new AIUsage(2, 0, 1, 0), true), received);
    }

    @Test
    void models() throws Exception {
        GeminiCompletionEngine engine = engine(MODEL);
        List<AIModel> models = engine.getModels(MONITOR);
        assertEquals(List.of(MODEL, "gemini-lite"), models.stream().map(AIModel::name).toList());
        assertTrue(models.getFirst().features().contains(AIModelFeature.CHAT));
        // Model info names carry the "models/" prefix, unlike the bare names from getModels.
        assertEquals("models/" + MODEL, engine.getCurrentModelInfo(MONITOR).name());
        // The window comes from the service's model info: 1048576 = 2^20.
        assertEquals(1048576, engine.getContextWindowSize(MONITOR));
        // An unknown model fails with the service's 404 instead of giving a window size.
        DBException unknown = assertThrows(DBException.class, () -> engine("gemini-none").getContextWindowSize(MONITOR));
        assertTrue(unknown.getMessage().contains("(404)"), unknown.getMessage());

        // The request temperature is 0.5 unless the catalog says the model takes none
        AIModelCatalog.getInstance().putModel("google", new AIModelCatalogEntry("gemini-lite", null, null, null, Set.of(AIModelFeature.TEMPERATURE_UNSUPPORTED)));
        RecordingEngine flash = new RecordingEngine(MODEL, KEY);
        flash.requestCompletion(MONITOR, request("hello", List.of()));
        assertEquals(0.5, flash.sent.generationConfig().temperature());
        RecordingEngine lite = new RecordingEngine("gemini-lite", KEY);
        assertEquals(List.of("Hi from Gemini"), lite.requestCompletion(MONITOR, request("hello", List.of())).choices());
        // The field is left null rather than 0, and the service still answers.
        assertNull(lite.sent.generationConfig().temperature());
    }

    @Test
    void transcription() throws Exception {
        // 8000 Hz, 16-bit mono is 2 bytes per frame, so 16000 bytes are 8000 frames, one second.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, wav);
        AIAudioStream audio = AIAudioStream.fromBytes(format, "audio/wav", wav.toByteArray());
        // This preference is not reset in this class; its language appears in the transcription
        // prompt.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.language", "German");
        assertEquals("1.0 seconds of audio transcribed by gemini-2.5-flash. Prompt: Generate a transcript of the speech. "
            + "Output plain text only. Use German in your responses", engine(MODEL).createSpeechTranscription(audio).text());

        // A key given only by the environment is sent; a wrong one fails
        RecordingEngine keyless = new RecordingEngine(MODEL, null);
        // With a null token the key comes from this property.
        System.setProperty(GeminiProperties.ENV_API_KEY, KEY);
        try {
            assertTrue(keyless.createSpeechTranscription(audio).text().startsWith("1.0 seconds"));
            System.setProperty(GeminiProperties.ENV_API_KEY, "wrong");
            DBException refused = assertThrows(DBException.class, () -> new RecordingEngine(MODEL, null).createSpeechTranscription(audio));
            assertTrue(refused.getMessage().contains("(401)"), refused.getMessage());
        } finally {
            // Cleared in finally, so a failed assertion leaves no key behind for later engines
            // built without a token.
            System.clearProperty(GeminiProperties.ENV_API_KEY);
        }
    }

    @Test
    void settings() throws Exception {
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        // Without the file, a fresh registry reads default settings.
        Files.deleteIfExists(workspace.resolve("config").resolve(AISettingsRegistry.SETTINGS_FILE));
        GeminiProperties defaults = settings(new AISettingsRegistry());
        assertNull(defaults.getModel());
        // With no temperature stored, the request temperature is 0.5.
        assertEquals(0.5, defaults.getRequestTemperature(), "no temperature set explicitly");

        settings(registry).setToken(KEY);
        settings(registry).setModel("gemini-x");
        settings(registry).setTemperature(0.2);
        registry.saveSettings(registry.getSettings());
        GeminiProperties read = settings(new AISettingsRegistry());
        assertEquals(KEY, read.getToken());
        // getEffectiveModel adds the "models/" prefix to the stored name.
        assertEquals("models/gemini-x", read.getEffectiveModel());
        assertEquals(0.2, read.getRequestTemperature());
        // resetTemperature drops the stored 0.2, and the 0.5 default applies again.
        read.resetTemperature();
        assertEquals(0.5, read.getRequestTemperature());

        // The service's URL gains "v1beta/", while a URL that already ends in "/v1" gains only the
        // trailing slash.
        assertEquals(service.getBaseUrl() + "v1beta/", read.getEffectiveBaseUrl());
        try {
            System.setProperty(GeminiProperties.ENV_BASE_URL, "http://127.0.0.1:9/v1");
            assertEquals("http://127.0.0.1:9/v1/", read.getEffectiveBaseUrl());
        } finally {
            // Restored rather than cleared, because the other tests here build clients from this
            // property.
            System.setProperty(GeminiProperties.ENV_BASE_URL, service.getBaseUrl());
        }
    }
}
