package com.renritor.model.ai.engine.azure;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.rag.AIEmbeddingRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.LegacyAISettings;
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

class AzureAICompletionEngineTest {
    private static final String KEY = "azure-key";
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    private static final AIEngineRequest HELLO = new AIEngineRequest(List.of(AIMessage.userMessage("hello")), List.of());

    @TempDir
    static Path workspace;
    static AIServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        service = AIServiceStandIn.start(KEY, List.of("chat-dep", "audio-dep"), Rule.reply("hello", "Hi from Azure"));
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    private static AIAudioStream wav() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, wav);
        return AIAudioStream.fromBytes(format, "audio/wav", wav.toByteArray());
    }

    private static AzureAIProperties properties(String url, String deployment, AzureAIServiceType type) {
        AzureAIProperties properties = new AzureAIProperties();
        properties.setToken(KEY);
        properties.setUrl(url);
        properties.setDeployment(deployment);
        properties.setServiceType(type);
        return properties;
    }

    @Test
    @SuppressWarnings("unchecked")
    void deploymentChatAndTranscription() throws Exception {
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        var settings = (LegacyAISettings<AzureAIProperties>) registry.getSettings().getEngineConfiguration("azure-openai");
        assertEquals(AzureAIServiceType.DEPLOYMENT, settings.getProperties().getServiceType(), "missing JSON gives defaults");
        settings.getProperties().setToken(KEY);
        settings.getProperties().setUrl(service.getBaseUrl() + "some/path");
        settings.getProperties().setDeployment("chat-dep");
        registry.saveSettings(registry.getSettings());

        // The stand-in answers only at /openai/deployments/chat-dep/... with api-key and api-version
        var engine = (AzureAICompletionEngine) new AISettingsRegistry().createEngine("azure-openai");
        assertEquals(List.of("Hi from Azure"), engine.requestCompletion(MONITOR, HELLO).choices());
        var single = engine.singleMessage(MONITOR, AIMessage.userMessage("say hello"));
        assertEquals("Hi from Azure", single.choices().getFirst().message().content());
        assertEquals("chat-dep", single.model());
        assertTrue(engine.getModels(MONITOR).isEmpty());
        var embeddings = engine.embedTexts(MONITOR, new AIEmbeddingRequest(List.of("orders", "customers")));
        assertEquals(2, embeddings.vectors().size());
        assertEquals(1536, embeddings.vectors().getFirst().length);

        // The multipart upload keeps its Content-Type through the Azure filter
        assertEquals("1.0 seconds of audio transcribed by chat-dep", engine.createSpeechTranscription(wav()).text());
        settings.getProperties().setAudioDeployment("audio-dep");
        registry.saveSettings(registry.getSettings());
        var audioEngine = (AzureAICompletionEngine) new AISettingsRegistry().createEngine("azure-openai");
        assertEquals("1.0 seconds of audio transcribed by audio-dep", audioEngine.createSpeechTranscription(wav()).text());
    }

    @Test
    void foundryAndMissingSettings() throws Exception {
        var foundry = new AzureAICompletionEngine(properties(service.getBaseUrl() + "openai/v1/", null, AzureAIServiceType.FOUNDRY));
        assertEquals(List.of("Hi from Azure"), foundry.requestCompletion(MONITOR, HELLO).choices());
        assertEquals("1.0 seconds of audio transcribed by whisper-1", foundry.createSpeechTranscription(wav()).text());

        AzureAIProperties wrongKey = properties(service.getBaseUrl(), "chat-dep", null);
        wrongKey.setToken("other");
        DBException refused = assertThrows(DBException.class, () -> new AzureAICompletionEngine(wrongKey).requestCompletion(MONITOR, HELLO));
        assertTrue(refused.getMessage().contains("(401)"), refused.getMessage());

        DBException noSuchDeployment = assertThrows(DBException.class,
            () -> new AzureAICompletionEngine(properties(service.getBaseUrl(), "no-such-dep", null)).requestCompletion(MONITOR, HELLO));
        assertTrue(noSuchDeployment.getMessage().contains("DeploymentNotFound"), noSuchDeployment.getMessage());

        DBException noUrl = assertThrows(DBException.class,
            () -> new AzureAICompletionEngine(properties(null, "chat-dep", null)).requestCompletion(MONITOR, HELLO));
        assertEquals("Azure OpenAI URL is not specified in properties", noUrl.getMessage());
        DBException noDeployment = assertThrows(DBException.class,
            () -> new AzureAICompletionEngine(properties(service.getBaseUrl(), "", null)).createSpeechTranscription(wav()));
        assertEquals("Azure OpenAI deployment is not specified in properties", noDeployment.getMessage());
    }
}
