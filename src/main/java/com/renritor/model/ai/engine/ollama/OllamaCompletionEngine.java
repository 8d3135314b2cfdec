package com.renritor.model.ai.engine.ollama;

import com.renritor.model.ai.engine.ollama.dto.OllamaChatRequest;

import java.util.List;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Ollama completion engine
 */
public class OllamaCompletionEngine extends BaseCompletionEngine<OllamaProperties> {

    public OllamaCompletionEngine(OllamaProperties properties) {
        super(properties);
    }

    /**
     * The client is built on the first getInstance call rather than in the constructor, so a
     * missing host is reported only when a request is made. close() releases it through onDispose.
     */
    private final DisposableLazyValue<OllamaClient, DBException> client = new DisposableLazyValue<>() {
        @Override
        protected OllamaClient initialize() throws DBException {
            var hostname = properties.getEffectiveHostname();
            // A null, empty or whitespace-only host fails here with DBException, before any client
            // or timeout is set up.
            if (CommonUtils.isEmptyTrimmed(hostname)) {
                throw new DBException("Ollama host is not configured");
            }
            var newClient = new OllamaClient(hostname, properties.getEffectiveToken());
            newClient.setTimeout(properties.getTimeout());
            return newClient;
        }

        @Override
        protected void onDispose(OllamaClient disposedValue) {
            disposedValue.close();
        }
    };

    @Override
    public List<AIModel> getModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Every listed model is offered with only the CHAT feature, whatever the server reports
        // about it.
        return client.getInstance().loadModels(monitor)
            .stream()
            .map(model -> new AIModel(model.name(), null, Set.of(AIModelFeature.CHAT)))
            .toList();
    }

    @Override
    public AIEngineResponse requestCompletion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIEngineRequest request
    ) throws DBException {
        var chatRequest = OllamaChatRequest.builder()
            .addMessages(request.getMessages())
            .functions(request.getFunctions())
            .options(properties.getTemperature(), properties.getContextWindowSize())
            .model(properties.getEffectiveModel())
            .build();
        var chat = client.getInstance().chat(monitor, chatRequest);
        // Only the prompt and output token counts come from the response. The other two usage
        // values are always 0.
        var usage = new AIUsage(chat.promptEvalCount(), 0, chat.evalCount(), 0);
        var message = chat.message();
        // The response may carry no message, so tool calls are read only when a message is
        // present.
        var toolCalls = message == null ? null : message.toolCalls();
        if (!CommonUtils.isEmpty(toolCalls)) {
            // Only the first tool call is returned. Any further calls in the same response are
            // dropped.
            return new AIEngineResponse(toolCalls.getFirst().toFunctionCall(), usage);
        }
        // Null content becomes "", because List.of rejects null elements.
        return new AIEngineResponse(
            AIMessageType.ASSISTANT,
            List.of(message != null && message.content() != null ? message.content() : ""),
            usage
        );
    }

    @Override
    public void requestCompletionStream(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIEngineRequest request,
        @NotNull AIEngineResponseConsumer listener
    ) throws DBException {
        // This builds the same request as requestCompletion, except with streaming enabled.
        // Results reach the listener instead of being returned.
        var chatRequest = OllamaChatRequest.builder()
            .addMessages(request.getMessages())
            .functions(request.getFunctions())
            .options(properties.getTemperature(), properties.getContextWindowSize())
            .model(properties.getEffectiveModel())
            .stream(true)
            .build();
        client.getInstance().createChatCompletionStream(monitor, chatRequest, listener);
    }

    @Override
    public int getContextWindowSize(@NotNull DBRProgressMonitor monitor) throws DBException {
        return properties.getContextWindowSize();
    }

    @Override
    public void close() throws DBException {
        client.dispose();
    }
}
