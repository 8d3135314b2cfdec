// Example start: does the host application's part of loading the AI plug-in and asking its assistant, which is not available here.
package org.jkiss.dbeaver.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.utils.CommonUtils;

import standin.AIServiceStandIn;

/**
 * {@code AIHostExample <engine id> <question>}: boots the stand-in host on the workspace folder
 * named by {@code -Dai.workspace} (else a new temporary one), which loads plugin.xml, and asks the
 * plug-in's assistant the question through the engine. Unless the workspace's settings already
 * point the engine at a service, the AI service stand-in starts on a free loopback port and the
 * engine's settings point at it for this run (they are not saved).
 */
public class AIHostExample {
    private static final String KEY = "sk-example";
    private static final String MODEL = "gpt-4o-mini";
    /**
     * Where an engine takes its service URL: a settings member, or (Gemini) a system property
     * that its environment lookup reads; and the path of its API under the stand-in's root.
     */
    private record Endpoint(String setting, boolean systemProperty, String path) {
    }

    private static final Map<String, Endpoint> ENDPOINTS = Map.of(
        "openai-pro", new Endpoint("baseUrl", false, "v1/"),
        "azure-openai", new Endpoint("azure.endpoint.url", false, ""),
        "anthropic", new Endpoint("anthropic.base_url", false, "anthropic/v1/"),
        "google-gemini", new Endpoint("GOOGLE_GEMINI_BASE_URL", true, "v1beta/"),
        "ollama", new Endpoint("ollama.hostname", false, ""));

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: AIHostExample <engine id> <question>");
            System.exit(2);
        }
        String engineId = args[0];
        DBPPlatform platform = DBWorkbench.getPlatform();
        System.out.println("Workspace: " + platform.getWorkspaceFolder());
        AISettings settings = AISettingsRegistry.getInstance().getSettings();
        AIEngineSettings engineSettings = settings.getEngineConfiguration(engineId);
        AIServiceStandIn service = null;
        if (CommonUtils.isEmpty(getServiceUrl(engineId, engineSettings))) {
            service = AIServiceStandIn.start(KEY, List.of(MODEL));
            settings.setEngineConfiguration(engineId, pointAt(engineId, engineSettings, service.getBaseUrl()));
            System.out.println("AI service stand-in: " + service.getBaseUrl());
        }
        try {
            DBRProgressMonitor monitor = new VoidProgressMonitor();
            AIAssistant assistant = AIAssistantRegistry.getInstance().getAssistant(platform.getWorkspace());
            AIAssistantResponse answer = assistant.generateText(
                monitor,
                new AIConfigurationProfile(AIConfigurationProfile.DEFAULT_PROFILE_ID, engineId),
                new AIFunctionContext(monitor, null),
                List.of(AIMessage.userMessage(args[1])));
            System.out.println("Answer: " + (answer.isText() ? answer.getText() : answer));
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    /**
     * @return the URL the engine's settings (or its system property) name, or null when there is none
     */
    private static String getServiceUrl(String engineId, AIEngineSettings engineSettings) {
        Endpoint endpoint = ENDPOINTS.getOrDefault(engineId, new Endpoint("baseUrl", false, ""));
        if (endpoint.systemProperty()) {
            return System.getProperty(endpoint.setting(), System.getenv(endpoint.setting()));
        }
        JsonObject properties = getSerDe(engineId).serialize(engineSettings, new Gson()).getAsJsonObject("properties");
        return properties.has(endpoint.setting()) ? properties.get(endpoint.setting()).getAsString() : null;
    }

    private static AIEngineSettingsSerDe<?> getSerDe(String engineId) {
        PluginContribution engine = DBWorkbench.getPlatform().getContributions("engine").stream()
            .filter(contribution -> engineId.equals(contribution.get("id"))).findFirst().orElseThrow();
        return engine.createInstance("serde", AIEngineSettingsSerDe.class);
    }

    /**
     * The engine's settings, through its SerDe, with the service's URL, key and model.
     */
    private static AIEngineSettings pointAt(String engineId, AIEngineSettings engineSettings, String serviceUrl) {
        AIEngineSettingsSerDe<?> serDe = getSerDe(engineId);
        Gson gson = new Gson();
        JsonObject json = serDe.serialize(engineSettings, gson);
        Endpoint endpoint = ENDPOINTS.getOrDefault(engineId, new Endpoint("baseUrl", false, ""));
        if (endpoint.systemProperty()) {
            System.setProperty(endpoint.setting(), serviceUrl + endpoint.path());
        } else {
            json.getAsJsonObject("properties").addProperty(endpoint.setting(), serviceUrl + endpoint.path());
        }
        AIEngineSettings pointed = serDe.deserialize(json, gson);
        if (pointed.getProperties() instanceof BaseAIEngineProperties properties) {
            properties.setToken(KEY);
            properties.setModel(MODEL);
        }
        return pointed;
    }
}
