package com.renritor.model.ai.engine.azure;

import com.renritor.model.ai.AIConstantsAdvanced;
import com.renritor.model.ai.engine.openai.OpenAIBaseProProperties;
import com.renritor.model.ai.engine.openai.OpenAIPropertiesPro;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Azure OpenAI settings: the endpoint URL, the chat deployment (which stands for the model), an
 * optional audio deployment for transcription, the service type and the API key.
 */
public class AzureAIProperties extends BaseAIEngineProperties implements OpenAIBaseProProperties {
    /**
     * The secret is stored under the same name that the token uses in JSON.
     */
    private static final String AZURE_TOKEN = "azure.token";

    @SecureProperty
    @SerializedName(AZURE_TOKEN)
    private String token;
    @SerializedName(AIConstantsAdvanced.AZURE_ENDPOINT_URL)
    private String url;
    @SerializedName(AIConstantsAdvanced.AZURE_DEPLOYMENT)
    private String deployment;
    @SerializedName("azure.audio.deployment")
    private String audioDeployment;
    @SerializedName("azure.service.type")
    private AzureAIServiceType serviceType;

    @Override
    @Property(order = 1, password = true)
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Property(order = 2, required = true)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Property(order = 3)
    public String getDeployment() {
        return deployment;
    }

    public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    /**
     * Empty means transcription uses the chat deployment.
     */
    @Property(order = 4)
    public String getAudioDeployment() {
        return audioDeployment;
    }

    public void setAudioDeployment(String audioDeployment) {
        this.audioDeployment = audioDeployment;
    }

    @Property(order = 5)
    public AzureAIServiceType getServiceType() {
        // Settings saved without a service type read as DEPLOYMENT.
        return serviceType == null ? AzureAIServiceType.DEPLOYMENT : serviceType;
    }

    public void setServiceType(AzureAIServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * The deployment stands for the model.
     */
    @Override
    public String getModel() {
        return deployment;
    }

    @Override
    public void setModel(String model) {
        // The model and the chat deployment are one field, so setting either one changes both.
        this.deployment = model;
    }

    @Override
    public boolean isTokenRequired() {
        return true;
    }

    @Override
    public String getEffectiveBaseUrl() {
        return url;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return Map.of();
    }

    @Override
    public String getEmbeddingModelName() {
        return DEFAULT_EMBEDDING_MODEL;
    }

    @Override
    public int getEmbeddingDimension() {
        return DEFAULT_EMBEDDING_DIMENSION;
    }

    /**
     * Sent as the form's model; Azure transcribes with the deployment in the URL.
     */
    @Override
    public String getTranscribeModel() {
        // Without an audio deployment, this falls back to OpenAIPropertiesPro's default
        // transcription model.
        return CommonUtils.isEmpty(audioDeployment) ? OpenAIPropertiesPro.DEFAULT_TRANSCRIBE_MODEL : audioDeployment;
    }

    /**
     * Deployments list no models, so this is the configured size or the default.
     */
    public int getContextWindowSize(DBRProgressMonitor monitor, AzureAICompletionEngine engine) throws DBException {
        // Gives getContextSize() without contacting the service.
        return getContextSize();
    }

    @Override
    public boolean isValidConfiguration() {
        // FOUNDRY needs only the token and the URL. DEPLOYMENT also needs a non-empty deployment.
        return !CommonUtils.isEmpty(token) && !CommonUtils.isEmpty(url)
            && (getServiceType() == AzureAIServiceType.FOUNDRY || !CommonUtils.isEmpty(deployment));
    }

    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        // A token that is already set, even an empty one, is kept over the stored secret.
        if (token == null) {
            token = AIUtils.getSecretValueOrDefault(profile, AZURE_TOKEN, null);
        }
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        // Writes the current token under AZURE_TOKEN, whatever its value.
        AIUtils.setSecretValue(profile, AZURE_TOKEN, token);
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, AZURE_TOKEN);
    }
}
