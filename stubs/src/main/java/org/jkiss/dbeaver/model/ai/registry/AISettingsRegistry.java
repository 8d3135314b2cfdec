// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineFactory;
import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.PluginContribution;

/**
 * The AI settings, kept in the configuration file {@value #SETTINGS_FILE}: the active engine and
 * one block per engine that plugin.xml declares ({@code <engine id factory serde/>}), read and
 * written by that engine's SerDe. Secure fields are left out of the file: the properties keep them
 * with the secrets of the default configuration.
 */
public class AISettingsRegistry {
    public static final String SETTINGS_FILE = "ai-settings.json";

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getAnnotation(SecureProperty.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return false;
            }
        })
        .create();

    private static AISettingsRegistry instance;

    private final Map<String, PluginContribution> engines = new LinkedHashMap<>();
    private AISettings settings;

    public AISettingsRegistry() {
        for (PluginContribution engine : DBWorkbench.getPlatform().getContributions("engine")) {
            engines.put(engine.get("id"), engine);
        }
    }

    public static synchronized AISettingsRegistry getInstance() {
        if (instance == null) {
            instance = new AISettingsRegistry();
        }
        return instance;
    }

    /**
     * The settings, read from the file on first use; engines without a block get their defaults.
     */
    @NotNull
    public synchronized AISettings getSettings() throws DBException {
        if (settings == null) {
            settings = loadSettings();
        }
        return settings;
    }

    public synchronized void saveSettings(@NotNull AISettings newSettings) throws DBException {
        JsonObject blocks = new JsonObject();
        AIConfigurationProfile profile = newSettings.getDefaultConfiguration();
        for (Map.Entry<String, AIEngineSettings> entry : newSettings.getEngineConfigurations().entrySet()) {
            PluginContribution engine = engines.get(entry.getKey());
            if (engine == null) {
                continue;
            }
            AIEngineProperties properties = entry.getValue().getProperties();
            if (properties != null) {
                properties.saveSecrets(profile);
            }
            blocks.add(entry.getKey(), createSerDe(engine).serialize(entry.getValue(), GSON));
        }
        JsonObject root = new JsonObject();
        root.addProperty("activeEngine", newSettings.getActiveEngine());
        root.add("engines", blocks);
        DBWorkbench.getPlatform().getConfigurationController().saveConfigurationFile(SETTINGS_FILE, GSON.toJson(root));
        settings = newSettings;
    }

    /**
     * Creates the engine through the factory plugin.xml names for it, on the current settings.
     */
    @NotNull
    public BaseCompletionEngine<?> createEngine(@NotNull String engineId) throws DBException {
        PluginContribution engine = engines.get(engineId);
        if (engine == null) {
            throw new DBException("AI engine '" + engineId + "' is not registered");
        }
        AIEngineFactory<?> factory;
        try {
            factory = (AIEngineFactory<?>) Class.forName(engine.get("factory"))
                .getConstructor(AISettingsRegistry.class)
                .newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new DBException("Cannot create the factory of AI engine '" + engineId + "'", e);
        }
        return factory.create();
    }

    private AISettings loadSettings() throws DBException {
        String text = DBWorkbench.getPlatform().getConfigurationController().loadConfigurationFile(SETTINGS_FILE);
        JsonObject root;
        try {
            root = text == null ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DBException("Cannot read " + SETTINGS_FILE, e);
        }
        JsonObject blocks = root.has("engines") ? root.getAsJsonObject("engines") : new JsonObject();
        JsonElement active = root.get("activeEngine");
        AISettings result = new AISettings(active != null && !active.isJsonNull()
            ? active.getAsString()
            : engines.keySet().stream().findFirst().orElse(null));
        AIConfigurationProfile profile = result.getDefaultConfiguration();
        for (Map.Entry<String, PluginContribution> engine : engines.entrySet()) {
            JsonElement block = blocks.get(engine.getKey());
            AIEngineSettings engineSettings = createSerDe(engine.getValue())
                .deserialize(block != null && block.isJsonObject() ? block.getAsJsonObject() : null, GSON);
            if (engineSettings.getProperties() != null) {
                engineSettings.getProperties().resolveSecrets(profile);
            }
            result.setEngineConfiguration(engine.getKey(), engineSettings);
        }
        return result;
    }

    private static AIEngineSettingsSerDe<?> createSerDe(PluginContribution engine) {
        return engine.createInstance("serde", AIEngineSettingsSerDe.class);
    }
}
