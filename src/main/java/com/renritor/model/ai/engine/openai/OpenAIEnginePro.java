package com.renritor.model.ai.engine.openai;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AIEngineAudio;
import com.renritor.model.ai.audio.AITranscriptResult;
import com.renritor.model.ai.engine.openai.client.EmbeddingObject;
import com.renritor.model.ai.engine.openai.client.EmbeddingObjectList;
import com.renritor.model.ai.engine.openai.client.OpenAIClientPro;
import com.renritor.model.ai.rag.AIEmbeddingGenerator;
import com.renritor.model.ai.rag.AIEmbeddingRequest;
import com.renritor.model.ai.rag.AIEmbeddingResponse;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIClientResponses;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIEngine;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIRequestFilter;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class OpenAIEnginePro<PROPERTIES extends OpenAIBaseProProperties>
        extends OpenAIEngine<PROPERTIES> implements AIEmbeddingGenerator, AIEngineAudio {

    public OpenAIEnginePro(PROPERTIES properties) {
        super(properties);
    }

    /**
     * This guard must stay before the cast. Only the non-account path of createClient builds an
     * OpenAIClientPro.
     */
    public AIEmbeddingResponse embedTexts(DBRProgressMonitor monitor, AIEmbeddingRequest request) throws DBException {
        if (properties instanceof OpenAIPropertiesPro && ((OpenAIPropertiesPro) properties).isChatGptAccountAuthentication()) {
            throw new DBException("Embeddings are not available when authenticated with a ChatGPT account");
        }
        var clientPro = (OpenAIClientPro) openAiService.getInstance();
        EmbeddingObjectList floats = clientPro.embedTexts(
                monitor,
                request.texts(),
                properties.getEmbeddingModelName(),
                properties.getEmbeddingDimension()
        );


        // Vectors keep the order of the response data list. Usage reports prompt tokens only.
        return new AIEmbeddingResponse(
                floats.data().stream().map(EmbeddingObject::embedding).toList(),
                floats.usage().promptTokens(),
                properties.getEmbeddingModelName()
        );
    }

    @Override
    protected OpenAIClientResponses createClient() throws DBException {
        // ChatGPT account mode uses the parent client and skips the token and base URL handling
        // below.
        if (properties instanceof OpenAIPropertiesPro && ((OpenAIPropertiesPro) properties).isChatGptAccountAuthentication()) {
            return super.createClient();
        }
        String token = properties.getEffectiveToken();
        // Checked only when a token is required. A whitespace-only token counts as missing.
        if (properties.isTokenRequired() && CommonUtils.isEmptyTrimmed(token)) {
            throw new DBException("OpenAI API token is not set");
        }
        String baseUrl = properties.getEffectiveBaseUrl();
        // Null or empty falls back to the public OpenAI endpoint.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.openai.com/v1/";
        }
        return new OpenAIClientPro(
                baseUrl,
                List.of(new OpenAIRequestFilter(token, properties.getCustomHeaders()))
        );
    }

    /**
     * Transcribes at {effective base URL}audio/transcriptions through the engine's client.
     */
    protected OpenAITranscriber<OpenAIBaseProProperties> createTranscriber() throws DBException {
        OpenAIClientResponses client = openAiService.getInstance();
        return new OpenAITranscriber<>(client, properties, AIHttpUtils.resolve(client.getBaseUrl(), OpenAITranscriber.ENDPOINT));
    }

    @Override
    public AITranscriptResult createSpeechTranscription(AIAudioStream file) throws DBException {
        try {
            return createTranscriber().transcribe(file).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Transcription interrupted", e);
        } catch (ExecutionException e) {
            // The service's error answer or the transport failure, without the future's wrappers
            Throwable cause = e.getCause();
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new DBException("Transcription failed: " + cause.getMessage(), cause);
        }
    }
}
