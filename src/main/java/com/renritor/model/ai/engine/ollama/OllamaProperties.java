package com.renritor.model.ai.engine.ollama;

import com.renritor.model.ai.AIConstantsAdvanced;
import com.google.gson.annotations.SerializedName;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.utils.CommonUtils;

/**
 * Ollama settings: the server's host URL, the model, the context size sent as num_ctx, and an
 * optional token for a server behind an authenticating proxy.
 */
public class OllamaProperties extends BaseAIEngineProperties {
    /**
     * Serves both as the JSON member name and as the key of the secret in the profile.
     */
    private static final String OLLAMA_TOKEN = "ollama.token";

    @SerializedName(AIConstantsAdvanced.OLLAMA_HOSTNAME)
    private String hostname;
    @SerializedName(AIConstantsAdvanced.OLLAMA_MODEL)
    private String model;
    @SerializedName(AIConstantsAdvanced.OLLAMA_CONTEXT_SIZE)
    private Integer contextSize;
    @SecureProperty
    @SerializedName(OLLAMA_TOKEN)
    private String token;

    /**
     * The host URL, such as "http://localhost:11434"; the API is under its "api/".
     */
    @Property(order = 1, required = true)
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getEffectiveHostname() {
        return CommonUtils.isEmptyTrimmed(hostname) ? null : hostname.trim();
    }

    @Override
    @Property(order = 2)
    public String getModel() {
        return model;
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    @Property(order = 3, password = true)
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The configured size, or the default one when none is set.
     */
    @Override
    @Property(order = 4)
    public Integer getContextWindowSize() {
        // Zero or negative reads as the default; the setter stores whatever it gets, so a 0 stays
        // saved.
        return contextSize != null && contextSize > 0 ? contextSize : DEFAULT_CONTEXT_SIZE;
    }

    @Override
    public void setContextWindowSize(Integer contextWindowSize) {
        this.contextSize = contextWindowSize;
    }

    /**
     * The server needs no token; the host and the model are required.
     */
    @Override
    public boolean isValidConfiguration() {
        // Goes by the trimmed host, so a blank host makes the configuration invalid.
        return getEffectiveHostname() != null && !CommonUtils.isEmpty(getEffectiveModel());
    }

    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        // Only fills a missing token; a token already set is kept. Without a stored secret it
        // stays null.
        if (token == null) {
            token = AIUtils.getSecretValueOrDefault(profile, OLLAMA_TOKEN, null);
        }
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.setSecretValue(profile, OLLAMA_TOKEN, token);
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, OLLAMA_TOKEN);
    }
}
