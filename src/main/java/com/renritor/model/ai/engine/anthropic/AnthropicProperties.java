package com.renritor.model.ai.engine.anthropic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Anthropic settings. The environment variables listed below take precedence over stored values
 * for token, base URL and model.
 */
public class AnthropicProperties extends BaseAIEngineProperties {
    public static final double MIN_TEMPERATURE = 0.0;
    public static final double MAX_TEMPERATURE = 1.0;

    private static final String ANTHROPIC_API_PATH = "/v1";

    private static final String ANTHROPIC_TOKEN = "anthropic.token";
    private static final String ANTHROPIC_BASE_URL = "anthropic.base_url";
    private static final String ANTHROPIC_MODEL = "anthropic.model";
    private static final String ANTHROPIC_CONTEXT_WINDOW_SIZE = "anthropic.contextWindowSize";
    private static final String ANTHROPIC_TEMPERATURE_SET = "anthropic.temperatureSet";

    @SecureProperty
    @SerializedName(ANTHROPIC_TOKEN)
    private String token;

    @SerializedName(ANTHROPIC_BASE_URL)
    private String baseUrl;

    @SerializedName(ANTHROPIC_MODEL)
    private String model;

    @SerializedName(ANTHROPIC_CONTEXT_WINDOW_SIZE)
    private Integer contextWindowSize;

    @SerializedName(ANTHROPIC_TEMPERATURE_SET)
    private Boolean temperatureSet;

    @Override
    @Property(order = 1, password = true, hideExpr = "object.global == false")
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The stored model takes precedence over the preference store value. Both are lowercased, and
     * an empty value gives null.
     */
    @Property(order = 2)
    public String getModel() {
        if (model != null) {
            return AnthropicModels.getEffectiveModelName(model);
        }

        String modelName = DBWorkbench.getPlatform()
            .getPreferenceStore()
            .getString(AnthropicConstants.ANTHROPIC_MODEL);
        return AnthropicModels.getEffectiveModelName(modelName);
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public String getModelDisplayName() {
        return getEffectiveModel();
    }

    @Override
    public boolean isModelSelectionSupported() {
        return !isModelFromEnvironment();
    }

    /**
     * A null result becomes "", which isValidConfiguration treats as no token.
     */
    @Override
    public String getEffectiveToken() {
        return CommonUtils.notEmpty(resolveEnvironmentValue(
            token,
            AnthropicConstants.ENV_API_KEY,
            AnthropicConstants.ENV_AUTH_TOKEN
        ));
    }

    @Override
    public String getEffectiveModel() {
        return CommonUtils.notEmpty(AnthropicModels.getEffectiveModelName(resolveEnvironmentValue(
            getModel(),
            AnthropicConstants.ENV_MODEL
        )));
    }

    /**
     * Only an environment-supplied URL is normalized. The stored or default URL is returned as is.
     */
    public String getEffectiveBaseUrl() {
        String environmentValue = getEnvironmentValue(AnthropicConstants.ENV_BASE_URL);
        return environmentValue == null ? getBaseUrl() : normalizeBaseUrl(environmentValue);
    }

    // Ensures the URL ends with the API path and a trailing slash
    static String normalizeBaseUrl(@NotNull String value) {
        // Strips a single trailing slash, so "host" and "host/v1/" both give "host/v1/", while
        // "host//" gives "host//v1/".
        String normalized = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;

        return normalized.endsWith(ANTHROPIC_API_PATH)
            ? normalized + "/"
            : normalized + ANTHROPIC_API_PATH + "/";
    }

    /**
     * ANTHROPIC_API_KEY wins when both variables are set.
     */
    public boolean isAuthTokenFromEnvironment() {
        return getEnvironmentValue(AnthropicConstants.ENV_API_KEY) == null
            && getEnvironmentValue(AnthropicConstants.ENV_AUTH_TOKEN) != null;
    }

    /**
     * The model's context size may be null, which clears any configured size.
     */
    @Override
    public void selectModel(AIModel model) {
        setModel(model.name());
        setContextWindowSize(model.contextWindowSize());
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(getEffectiveToken());
    }

    @Override
    @Property(order = 3)
    public double getTemperature() {
        return getTemperature(getModel());
    }

    /**
     * Sets the flag so that an explicit 0 still counts as chosen.
     */
    @Override
    public void setTemperature(double temperature) {
        super.setTemperature(temperature);
        this.temperatureSet = true;
    }

    @Override
    public boolean isTemperatureSet() {
        // A finite non-zero value loaded without the flag also counts as set. A bare 0 does not,
        // and falls back to the model default.
        return hasExplicitTemperature() || Boolean.TRUE.equals(temperatureSet) ||
            Double.isFinite(temperature) && temperature != 0;
    }

    @Override
    public void clearTemperature() {
        super.clearTemperature();
        this.temperatureSet = null;
    }

    @Override
    public void resetTemperature() {
        super.resetTemperature();
        this.temperatureSet = null;
    }

    @Override
    public double getEffectiveTemperature() {
        return getTemperature(getEffectiveModel());
    }

    /**
     * Uses the explicit value, else the catalog default for the model, else 0.0, and clamps the
     * result into [0, 1]. For example, 1.5 gives 1.0.
     */
    private double getTemperature(@Nullable String modelName) {
        double effectiveTemperature = isTemperatureSet() ? temperature :
            AnthropicModels.getModelByName(modelName)
                .map(AIModel::defaultTemperature)
                .orElse(0.0);
        return Math.clamp(effectiveTemperature, MIN_TEMPERATURE, MAX_TEMPERATURE);
    }

    /**
     * The configured size wins. Otherwise it comes from the catalog for the stored model, or null
     * if unknown.
     */
    @Property(order = 4, min = 1)
    public Integer getContextWindowSize() {
        if (contextWindowSize != null) {
            return contextWindowSize;
        }
        return AnthropicModels.getModelByName(getModel())
            .map(AIModel::contextWindowSize)
            .orElse(null);
    }

    @Override
    public void setContextWindowSize(Integer contextWindowSize) {
        this.contextWindowSize = contextWindowSize;
    }

    @Override
    public Integer getConfiguredContextWindowSize() {
        return contextWindowSize;
    }

    /**
     * A configured size is ignored when ANTHROPIC_MODEL picks the model. Otherwise the order is
     * catalog, then configured size, then 16384.
     */
    @Override
    public int getContextSize() {
        if (contextWindowSize != null && !isModelFromEnvironment()) {
            return contextWindowSize;
        }

        return AnthropicModels.getModelByName(getEffectiveModel())
            .map(AIModel::contextWindowSize)
            .orElse(contextWindowSize != null ? contextWindowSize : DEFAULT_CONTEXT_SIZE);
    }

    private boolean isModelFromEnvironment() {
        return getEnvironmentModel() != null;
    }

    @NotNull
    @Override
    @Property(order = 5, required = true)
    public String getBaseUrl() {
        // The default already ends in "/v1/", the same shape normalizeBaseUrl produces.
        return CommonUtils.isEmpty(baseUrl) ? "https://api.anthropic.com" + ANTHROPIC_API_PATH + "/" : baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        // A token already held in memory is not replaced by the stored secret.
        if (this.token == null) {
            this.token = AIUtils.getSecretValueOrDefault(profile, ANTHROPIC_TOKEN, this.token);
        }
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        // A null token leaves any previously saved secret untouched.
        if (this.token != null) {
            AIUtils.setSecretValue(profile, ANTHROPIC_TOKEN, this.token);
        }
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, ANTHROPIC_TOKEN);
    }

    @Override
    public List<String> getEnvironmentVariables() {
        return List.of(
            AnthropicConstants.ENV_API_KEY,
            AnthropicConstants.ENV_AUTH_TOKEN,
            AnthropicConstants.ENV_BASE_URL,
            AnthropicConstants.ENV_MODEL
        );
    }

    @Override
    protected String getEnvironmentModel() {
        return getEnvironmentValue(AnthropicConstants.ENV_MODEL);
    }
}
