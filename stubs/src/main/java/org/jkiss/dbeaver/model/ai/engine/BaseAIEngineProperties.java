// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import com.google.gson.annotations.SerializedName;

import java.time.Duration;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.utils.CommonUtils;

/**
 * Common engine properties: temperature state, context size, base URL, timeout, and values that
 * environment variables override. An environment value is looked up first as a Java system
 * property of that name, then in the process environment.
 */
public abstract class BaseAIEngineProperties implements AIEngineProperties {
    public static final int DEFAULT_CONTEXT_SIZE = 16384;
    public static final int DEFAULT_TIMEOUT_SECONDS = 120;

    /**
     * Used as is once set explicitly; otherwise engines may pick a model default. Cleared means
     * no temperature is sent.
     */
    @SerializedName("temperature")
    protected double temperature;
    @SerializedName("temperature.explicit")
    private Boolean temperatureExplicit;
    @SerializedName("temperature.cleared")
    private Boolean temperatureCleared;

    @SerializedName("contextWindowSize")
    private Integer contextWindowSize;
    @SerializedName("baseUrl")
    private String baseUrl;
    @SerializedName("timeout")
    private Integer timeoutSeconds;

    public abstract String getToken();

    public abstract void setToken(String token);

    public abstract String getModel();

    public abstract void setModel(String model);

    public String getEffectiveToken() {
        return getToken();
    }

    /**
     * The model an environment variable names, else the stored one.
     */
    @Override
    public String getEffectiveModel() {
        String environmentModel = getEnvironmentModel();
        return environmentModel != null ? environmentModel : getModel();
    }

    public String getModelDisplayName() {
        return getEffectiveModel();
    }

    public boolean isModelSelectionSupported() {
        return true;
    }

    public void selectModel(AIModel model) {
        setModel(model.name());
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(getEffectiveToken());
    }

    @Override
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
        this.temperatureExplicit = true;
        this.temperatureCleared = null;
    }

    public boolean hasExplicitTemperature() {
        return Boolean.TRUE.equals(temperatureExplicit);
    }

    public boolean isTemperatureSet() {
        return hasExplicitTemperature();
    }

    /**
     * No temperature is sent until one is set again.
     */
    public void clearTemperature() {
        this.temperatureExplicit = null;
        this.temperatureCleared = true;
    }

    /**
     * Back to the default temperature, not chosen by the user.
     */
    public void resetTemperature() {
        this.temperature = 0.0;
        this.temperatureExplicit = null;
        this.temperatureCleared = null;
    }

    public double getEffectiveTemperature() {
        return getTemperature();
    }

    @Override
    public Double getRequestTemperature() {
        return Boolean.TRUE.equals(temperatureCleared) ? null : getTemperature();
    }

    public Integer getContextWindowSize() {
        return contextWindowSize;
    }

    public void setContextWindowSize(Integer contextWindowSize) {
        this.contextWindowSize = contextWindowSize;
    }

    public Integer getConfiguredContextWindowSize() {
        return contextWindowSize;
    }

    @Override
    public int getContextSize() {
        Integer size = getContextWindowSize();
        return size != null && size > 0 ? size : DEFAULT_CONTEXT_SIZE;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Duration getTimeout() {
        return Duration.ofSeconds(timeoutSeconds != null && timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Reads the secrets of these properties from the profile; none here.
     */
    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        // These properties keep no secret.
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        // These properties keep no secret.
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        // These properties keep no secret.
    }

    /**
     * Names of the environment variables these properties read.
     */
    public List<String> getEnvironmentVariables() {
        return List.of();
    }

    /**
     * The model an environment variable names, or null.
     */
    protected String getEnvironmentModel() {
        return null;
    }

    /**
     * The Java system property of that name when set (an empty one counts as unset and hides the
     * environment), else the environment variable; null when neither gives a value.
     */
    protected String getEnvironmentValue(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        return CommonUtils.isEmpty(value) ? null : value;
    }

    /**
     * The first of the named environment values that is set, else the given value.
     */
    protected String resolveEnvironmentValue(String value, String... names) {
        for (String name : names) {
            String environmentValue = getEnvironmentValue(name);
            if (environmentValue != null) {
                return environmentValue;
            }
        }
        return value;
    }
}
