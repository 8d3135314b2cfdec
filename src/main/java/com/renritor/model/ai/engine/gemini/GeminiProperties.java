package com.renritor.model.ai.engine.gemini;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.utils.CommonUtils;

/**
 * Gemini settings. The token and model are stored under the "gemini.*" keys, and environment
 * variables can supply the effective values.
 */
public class GeminiProperties extends BaseAIEngineProperties {

    public static final String ENV_API_KEY = "GEMINI_API_KEY";
    public static final String ENV_GOOGLE_API_KEY = "GOOGLE_API_KEY";
    public static final String ENV_BASE_URL = "GOOGLE_GEMINI_BASE_URL";
    public static final String ENV_MODEL = "GEMINI_MODEL";
    public static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/";
    public static final String ENGINE_ID = "google-gemini";

    private static final String GEMINI_TOKEN = "gemini.token";
    private static final String GEMINI_MODEL = "gemini.model";
    private static final String GEMINI_TRANSCRIBE_MODEL = "gemini.transcribeModel";

    @SecureProperty
    @SerializedName(GEMINI_TOKEN)
    private String token;

    @Property(order = 1, password = true, hideExpr = "object.global == false")
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Always null. The engine takes the context window size from the model catalog instead.
     */
    @Override
    public Integer getContextWindowSize() {
        return null;
    }

    @Property(order = 3)
    public double getTemperature() {
        return AIUtils.normalizeTemperature(temperature);
    }

    /**
     * When the base class yields a temperature that the user never set explicitly, 0.5 is used
     * instead. Null stays null, meaning no temperature is sent.
     */
    @Override
    public Double getRequestTemperature() {
        Double configured = super.getRequestTemperature();
        if (configured != null && !hasExplicitTemperature()) {
            return 0.5;
        }
        return configured;
    }

    /**
     * Copies the temperature while keeping its state: cleared, explicit, or implicit. The last
     * branch writes the field directly after the reset, so the value is carried over without going
     * through setTemperature.
     */
    public void copyTemperatureFrom(GeminiProperties source) {
        double storedTemperature = source.temperature;
        if (source.getRequestTemperature() == null) {
            clearTemperature();
        } else if (source.hasExplicitTemperature()) {
            setTemperature(storedTemperature);
        } else {
            resetTemperature();
            temperature = storedTemperature;
        }
    }

    @SerializedName(GEMINI_MODEL)
    private String model;

    @Property(order = 2)
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        // A token already held in memory is not overwritten by the stored secret.
        if (token == null) {
            token = AIUtils.getSecretValueOrDefault(profile, GEMINI_TOKEN, token);
        }
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.setSecretValue(profile, GEMINI_TOKEN, token);
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, GEMINI_TOKEN);
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(getEffectiveToken());
    }

    @Override
    public List<String> getEnvironmentVariables() {
        return List.of(
            ENV_GOOGLE_API_KEY,
            ENV_API_KEY,
            ENV_BASE_URL,
            ENV_MODEL
        );
    }

    @Override
    protected String getEnvironmentModel() {
        return getEnvironmentValue(ENV_MODEL);
    }

    public String getEffectiveToken() {
        // Resolved from the configured token and the two environment variables, with
        // GOOGLE_API_KEY listed before GEMINI_API_KEY.
        return resolveEnvironmentValue(
            getToken(),
            ENV_GOOGLE_API_KEY,
            ENV_API_KEY
        );
    }

    public String getEffectiveBaseUrl() {
        String baseUrl = resolveEnvironmentValue(DEFAULT_BASE_URL, ENV_BASE_URL);
        baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return baseUrl.endsWith("/v1beta/") || baseUrl.endsWith("/v1/")
            ? baseUrl
            : baseUrl + "v1beta/";
    }

    @Override
    public String getEffectiveModel() {
        String effectiveModel = super.getEffectiveModel();
        // A blank model gives null, which the engine reports as "Model is not specified".
        if (CommonUtils.isEmptyTrimmed(effectiveModel)) {
            return null;
        }
        // Adds the API resource prefix. "abc" becomes "models/abc", and an already prefixed name
        // is kept as is.
        return effectiveModel.startsWith("models/") ? effectiveModel : "models/" + effectiveModel;
    }

    @SerializedName(GEMINI_TRANSCRIBE_MODEL)
    private String transcribeModel;

    /**
     * The model that transcribes speech ("models/..."); empty means the transcriber's default.
     */
    public String getTranscribeModel() {
        return transcribeModel;
    }
}
