package com.renritor.model.ai.engine.azure;

import com.renritor.model.ai.audio.AIEngineAudio;
import com.renritor.model.ai.azure.AzureRequestFilter;
import com.renritor.model.ai.engine.openai.OpenAIBaseProProperties;
import com.renritor.model.ai.engine.openai.OpenAIEnginePro;
import com.renritor.model.ai.engine.openai.OpenAITranscriber;
import com.renritor.model.ai.engine.openai.client.OpenAIClientPro;

import java.net.URI;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.openai.dto.ChatCompletionResult;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * OpenAI-compatible engine that talks to Azure, addressing either a Foundry endpoint or a named
 * deployment, and also supports audio transcription.
 */
public class AzureAICompletionEngine
    extends OpenAIEnginePro<AzureAIProperties>
    implements AIEngineAudio
{

    private static final Log log = Log.getLog(AzureAICompletionEngine.class);

    public static final String AZURE_ENGINE = "azure-openai";

    public static final String ENDPOINT_AUDIO_TRANSCRIPTIONS = "audio/transcriptions";
    private static final String API_VERSION = "2025-04-01-preview";

    public AzureAICompletionEngine(AzureAIProperties properties) {
        super(properties);
    }

    @NotNull
    public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) {
        return List.of();
    }

    public ChatCompletionResult singleMessage(@NotNull DBRProgressMonitor monitor, @NotNull AIMessage message) throws DBException {
        return super.complete(monitor, List.of(message));
    }

    /**
     * This returns null because requests are routed by the deployment in the URL.
     */
    protected String model() {
        // Azure addresses deployments rather than models
        return null;
    }

    protected double temperature() throws DBException {
        return properties.getTemperature();
    }

    @Override
    @NotNull
    protected OpenAIClientPro createClient() throws DBException {
        URI serviceURI;
        // Foundry uses the configured URL as is. Any other service type builds a per-deployment
        // path.
        if (properties.getServiceType() == AzureAIServiceType.FOUNDRY) {
            serviceURI = createFoundryEndpoint();
        } else {
            serviceURI = createDeploymentEndpoint();
        }
        // Every request passes through AzureRequestFilter, which receives the token and the fixed
        // API version.
        return new OpenAIClientPro(serviceURI.toString(), List.of(new AzureRequestFilter(properties.getToken(), API_VERSION)));
    }

    @NotNull
    private URI createFoundryEndpoint() throws DBException {
        return AIHttpUtils.resolve(properties.getUrl());
    }

    @NotNull
    private URI createDeploymentEndpoint() throws DBException {
        final String url = properties.getUrl();
        if (CommonUtils.isEmpty(url)) {
            throw new DBException("Azure OpenAI URL is not specified in properties");
        }
        final String deployment = properties.getDeployment();
        if (CommonUtils.isEmpty(deployment)) {
            throw new DBException("Azure OpenAI deployment is not specified in properties");
        }
        // The path starts with "/", so it replaces any path already in the configured URL. The
        // trailing "/" lets later relative resolves append to it, e.g.
        // ".../openai/deployments/d1/audio/transcriptions".
        return AIHttpUtils.resolve(url)
            .resolve("/openai/deployments/" + deployment + "/");
    }

    @Override
    public int getContextWindowSize(DBRProgressMonitor monitor) throws DBException {
        // Delegates to the properties, which receive this engine for any lookup they need.
        return properties.getContextWindowSize(monitor, this);
    }

    @NotNull
    private URI createAudioDeploymentEndpoint() throws DBException {
        final String audioDeployment = properties.getAudioDeployment();
        // Without a separate audio deployment, transcription falls back to the chat deployment,
        // including its URL and deployment checks.
        if (CommonUtils.isEmpty(audioDeployment)) {
            return createDeploymentEndpoint();
        }
        // This branch does not check the URL for emptiness, unlike createDeploymentEndpoint.
        return AIHttpUtils.resolve(properties.getUrl())
            .resolve("/openai/deployments/" + audioDeployment + "/");
    }

    @Override
    @NotNull
    protected OpenAITranscriber<OpenAIBaseProProperties> createTranscriber() throws DBException {
        URI serviceURI;
        if (properties.getServiceType() == AzureAIServiceType.FOUNDRY) {
            // ENDPOINT_AUDIO_TRANSCRIPTIONS is relative, so it is appended only if the Foundry URL
            // ends with "/". Otherwise it replaces the last path segment.
            serviceURI = createFoundryEndpoint().resolve(ENDPOINT_AUDIO_TRANSCRIPTIONS);
        } else {
            serviceURI = createAudioDeploymentEndpoint().resolve(ENDPOINT_AUDIO_TRANSCRIPTIONS);
        }
        // The transcriber builds its own client, so the Azure filter and API version apply to
        // audio requests too.
        return new OpenAITranscriber<>(createClient(), properties, serviceURI);
    }

}
