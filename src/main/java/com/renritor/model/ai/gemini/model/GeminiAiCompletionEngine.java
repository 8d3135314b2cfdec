package com.renritor.model.ai.gemini.model;

import com.renritor.model.ai.gemini.model.http.AIResponseDTO;
import com.renritor.model.ai.gemini.model.http.GeminiRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIEngineSettings;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.completion.AbstractAICompletionEngine;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionContext;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionMessage;
import org.jkiss.dbeaver.model.ai.format.IAIFormatter;
import org.jkiss.dbeaver.model.ai.metadata.MetadataProcessor;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

public class GeminiAiCompletionEngine extends AbstractAICompletionEngine<HttpClient, HttpRequest> {
    protected static final Gson gson = new GsonBuilder().setLenient().setPrettyPrinting().create();
    private static final Map<String, HttpClient> clientInstances = new ConcurrentHashMap<>();

    @Override
    public String getEngineName() {
        return "Google Gemini";
    }

    @Override
    public boolean isValidConfiguration() {
        return !CommonUtils.isEmpty(acquireToken());
    }

    @Override
    public Map<String, HttpClient> getServiceMap() {
        return clientInstances;
    }

    @Override
    protected int getMaxTokens() {
        return 30720;
    }

    @Override
    protected @Nullable String callCompletion(@NotNull DBRProgressMonitor monitor, @NotNull List<DAICompletionMessage> messages, @NotNull HttpClient client, @NotNull HttpRequest completionRequest) throws DBException {
        try {
            var response = client.send(completionRequest, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 counts as failure, and the raw response body goes into the
            // exception text.
            if (response.statusCode() != 200) {
                throw new DBException("Error requesting completion " + response.body());
            }

            AIResponseDTO aiResponseDTO = gson.fromJson(response.body(), AIResponseDTO.class);
            // Only the first candidate's first part is returned. No candidates, a candidate without
            // content (a blocked answer) or an empty parts list throws NoSuchElementException, which
            // the catch below wraps as a DBException.
            return CommonUtils.safeCollection(aiResponseDTO.candidates()).stream()
                .findFirst().map(AIResponseDTO.Candidate::content).orElseThrow()
                .parts().stream()
                .findFirst().orElseThrow()
                .text();
        } catch (IOException | InterruptedException | NoSuchElementException e) {
            throw new DBException("Error requesting completion", e);
        }
    }

    @Override
    protected HttpClient getServiceInstance(@NotNull DBCExecutionContext executionContext) throws DBException {
        DBPDataSourceContainer container = executionContext.getDataSource().getContainer();
        // Clients are cached per data source container id in a static map shared by every engine
        // instance. A client is created on the first request for that container and reused
        // afterwards.
        var service = clientInstances.get(container.getId());
        if (service == null) {
            service = initHttpClientInstance();
            clientInstances.put(container.getId(), service);
        }
        return service;
    }

    private HttpClient initHttpClientInstance() throws DBException {
        var builder = HttpClient.newBuilder();
        builder.connectTimeout(Duration.ofSeconds(30));
        return builder.build();

    }

    @Override
    protected AIEngineSettings getSettings() {
        return AISettings.getSettings().getEngineConfiguration("google-gemini");
    }

    @Override
    protected HttpRequest createCompletionRequest(@NotNull List<DAICompletionMessage> messages, int responseSize) throws DBCException {
        // The temperature falls back to 0.0 when the property is absent.
        Double temperature = CommonUtils.toDouble(getSettings().getProperties().get("gpt.model.temperature"), 0.0);
        return GeminiRequestBuilder.createHTTPRequest(acquireToken(), messages, temperature);
    }

    @Override
    protected HttpRequest createCompletionRequest(@NotNull List<DAICompletionMessage> messages) throws DBCException {
        // 2048 is the default response size used by the single-argument form.
        return createCompletionRequest(messages, 2048);
    }

    @Override
    protected @Nullable String requestCompletion(@NotNull DBRProgressMonitor monitor, @NotNull DAICompletionContext context, @NotNull List<DAICompletionMessage> messages, @NotNull IAIFormatter formatter, boolean chatCompletion) throws DBException {
        DBCExecutionContext executionContext = context.getExecutionContext();
        DBSObjectContainer mainObject = getScopeObject(context, executionContext);
        // The metadata budget keeps 2000 tokens of the 30720 limit free, leaving 28720 for
        // metadata, with the rest for the user's text and the reply.
        DAICompletionMessage metadataMessage = MetadataProcessor.INSTANCE.createMetadataMessage(monitor, context, mainObject, formatter, true, getMaxTokens() - 2000, chatCompletion);
        List<DAICompletionMessage> mergedMessages = updateMessagesWithMetadata(messages, metadataMessage);
        HttpRequest completionRequest = createCompletionRequest(mergedMessages);
        HttpClient service = getServiceInstance(executionContext);
        String completionText = callCompletion(monitor, mergedMessages, service, completionRequest);
        // The merged list is passed on, so processing sees the prompt with the metadata prepended.
        return processCompletion(mergedMessages, monitor, executionContext, mainObject, completionText, formatter, true);
    }

    @NotNull
    @Override
    protected List<DAICompletionMessage> filterMessages(List<DAICompletionMessage> messages, boolean includeAssistantMessages) {
        // Messages are passed through unchanged, so assistant turns are sent as well.
        return messages;
    }

    @NotNull
    private static List<DAICompletionMessage> updateMessagesWithMetadata(@NotNull List<DAICompletionMessage> messages, DAICompletionMessage metadataMessage) throws DBException {
        if (messages.isEmpty()) {
            throw new DBException("Empty message list");
        }
        DAICompletionMessage oldMessage = messages.get(messages.size() - 1);
        DAICompletionMessage message = new DAICompletionMessage(DAICompletionMessage.Role.USER, metadataMessage.content() + "\n" + oldMessage.content());
        List<DAICompletionMessage> mergedMessages = new ArrayList<>();
        for (int i = 0; i < messages.size() - 1; i++) {
            mergedMessages.add(messages.get(i));
        }
        mergedMessages.add(message);
        return mergedMessages;
    }


    /**
     * Returns null when no token is configured, and isValidConfiguration then reports the engine
     * as unusable.
     */
    protected String acquireToken() {
        AIEngineSettings config = getSettings();
        Object token = config.getProperties().get("gemini.token");
        if (token == null) {
            return null;
        }
        return (String) token;
    }
}
