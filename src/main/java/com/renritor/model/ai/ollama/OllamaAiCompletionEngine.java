package com.renritor.model.ai.ollama;

import com.renritor.model.ai.http.HttpClientCompletionEngine;
import com.renritor.model.ai.ollama.http.AIModelsDTO;
import com.renritor.model.ai.ollama.http.OllamaRequestBuilder;
import com.renritor.model.ai.ollama.http.OllamaResponseDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionContext;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionMessage;
import org.jkiss.dbeaver.model.ai.format.IAIFormatter;
import org.jkiss.dbeaver.model.ai.metadata.MetadataProcessor;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

/**
 * Completion engine for an Ollama server; host, model and context size are all read from the
 * "ollama" engine settings on every call.
 */
public class OllamaAiCompletionEngine extends HttpClientCompletionEngine {

    /**
     * Lenient parsing accepts server JSON that strict mode would reject; pretty printing affects
     * only output, not parsing.
     */
    protected static final Gson gson = new GsonBuilder()
        .setStrictness(Strictness.LENIENT)
        .setPrettyPrinting()
        .create();

    private static final Log log = Log.getLog(OllamaAiCompletionEngine.class);

    public String getEngineName() {
        return "Ollama";
    }

    /**
     * Context size is -1 when the setting is missing or not a number, so "<= 0" also catches an
     * unset value.
     */
    public boolean isValidConfiguration() {
        if (CommonUtils.isEmpty(getHostname())
            || CommonUtils.isEmpty(getModelName())
            || getContextSize() <= 0
        ) {
            return false;
        }
        return true;
    }

    /**
     * The whole context window is the token budget for the request.
     */
    protected int getMaxTokens() {
        return getContextSize();
    }

    /**
     * Returns an empty list if cancelled before sending, and throws InterruptedException if
     * cancelled while waiting for the reply.
     */
    public static List<String> loadModels(String hostname, DBRProgressMonitor monitor)
        throws URISyntaxException, IOException, InterruptedException {
        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

        // Define the request
        HttpRequest request = HttpRequest.newBuilder(new URI(hostname).resolve("/api/tags")).build();

        if (monitor.isCanceled()) {
            return List.of();
        }
        monitor.subTask("Querying models...");

        // Send the request
        CompletableFuture<HttpResponse<String>> responseFuture =
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        // Polls without blocking so a cancel on the monitor is noticed at once and the pending
        // request is cancelled.
        while (!responseFuture.isDone()) {
            if (monitor.isCanceled()) {
                responseFuture.cancel(true);
                throw new InterruptedException();
            }
        }

        HttpResponse<String> response = responseFuture.getNow(null);
        if (response == null) {
            return List.of();
        }
        AIModelsDTO aiModelsDTO =
            gson.fromJson(response.body(), AIModelsDTO.class);

        return Arrays.stream(aiModelsDTO.models())
            .map(AIModelsDTO.Model::name)
            .toList();
    }

    @Override
    @Nullable
    protected String callCompletion(
        @NotNull DBRProgressMonitor monitor, boolean chatMode,
        @NotNull List<DAICompletionMessage> messages, @NotNull HttpClient client,
        @NotNull HttpRequest completionRequest
    ) throws DBException {
        try {
            HttpResponse<String> response = sendRequest(monitor, client, completionRequest);

            // The request sets "stream" to false, so the body is a single JSON object, not a
            // sequence of chunks.
            OllamaResponseDTO aiResponseDTO = gson.fromJson(response.body(), OllamaResponseDTO.class);

            return aiResponseDTO.message().content();
        } catch (InterruptedException | NoSuchElementException e) {
            throw new DBException("Error requesting completion", e);
        }
    }

    protected AIEngineSettings getSettings() {
        return AISettingsRegistry.getInstance().getSettings().getEngineConfiguration("ollama");
    }

    @Override
    protected HttpRequest createCompletionRequest(
        boolean chatMode,
        @NotNull List<DAICompletionMessage> messages,
        int maxTokens
    ) throws DBCException {
        // Temperature falls back to 0 when the setting is missing.
        Double temperature = CommonUtils.toDouble(getSettings().getProperties().get("gpt.model.temperature"), 0d);
        return OllamaRequestBuilder.createHTTPRequest(
            getModelName(),
            getHostname(),
            truncateMessages(chatMode, messages, maxTokens),
            temperature,
            getContextSize()
        );
    }

    @Override
    protected HttpRequest createCompletionRequest(boolean chatMode, @NotNull List<DAICompletionMessage> messages) throws DBCException {
        // Without an explicit limit the full context size is used as the token budget for
        // truncation.
        return createCompletionRequest(chatMode, messages, getMaxTokens());
    }

    @Nullable
    protected String requestCompletion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DAICompletionContext context,
        @NotNull List<DAICompletionMessage> messages,
        @NotNull IAIFormatter formatter,
        boolean chatCompletion
    ) throws DBException {
        // Check objects
        DBCExecutionContext executionContext = context.getExecutionContext();

        DBSObjectContainer mainObject = getScopeObject(context, executionContext);

        // The metadata budget leaves 2000 tokens of the context for instructions, the conversation
        // and the reply; e.g. a context of 4096 gives 2096 tokens for metadata.
        DAICompletionMessage metadataMessage = MetadataProcessor.INSTANCE.createMetadataMessage(
            monitor,
            context,
            mainObject,
            formatter,
            getInstructions(chatCompletion),
            getMaxTokens() - 2000
        );
        List<DAICompletionMessage> mergedMessages = new ArrayList<>();
        // The metadata message goes first so the schema comes before the conversation it serves.
        mergedMessages.add(metadataMessage);
        mergedMessages.addAll(messages);

        HttpRequest completionRequest = createCompletionRequest(chatCompletion, mergedMessages);
        HttpClient service = getServiceInstance(executionContext);
        String completionText = callCompletion(monitor, chatCompletion, mergedMessages, service, completionRequest);

        // The raw response is logged only when the "gpt.log.query" setting is true.
        if (CommonUtils.toBoolean(getSettings().getProperties().get("gpt.log.query"))) {
            log.debug("Ollama response:\n" + completionText);
        }

        return processCompletion(
            mergedMessages,
            monitor,
            executionContext,
            mainObject,
            completionText,
            formatter,
            true
        );
    }

    protected String getHostname() {
        return CommonUtils.toString(getSettings().getProperties().get("ollama.hostname"));
    }

    public String getModelName() {
        return CommonUtils.toString(getSettings().getProperties().get("ollama.model"));
    }

    protected int getContextSize() {
        // -1 marks a missing or unparseable value, which isValidConfiguration rejects.
        return CommonUtils.toInt(getSettings().getProperties().get("ollama.context.size"), -1);
    }
}
