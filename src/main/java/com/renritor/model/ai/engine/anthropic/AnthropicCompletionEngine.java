package com.renritor.model.ai.engine.anthropic;

import com.renritor.model.ai.engine.anthropic.dto.AnthropicChatCompletionRequest;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicChatCompletionResult;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicChatMessage;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicContentBlock;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicModelDTO;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Completion engine for the Anthropic Messages API. The HTTP client is created on first use from
 * the current properties and closed by close().
 */
public class AnthropicCompletionEngine extends BaseCompletionEngine<AnthropicProperties> {
    public AnthropicCompletionEngine(@NotNull AnthropicProperties properties) {
        super(properties);
    }

    @Override
    protected String getCatalogProviderId() {
        return AnthropicModels.CATALOG_PROVIDER_ID;
    }

    /**
     * Built once, on the first getInstance(). Token, base URL and timeout changes made after that
     * reach the client only once it has been disposed and rebuilt.
     */
    private final DisposableLazyValue<AnthropicClient, DBException> client = new DisposableLazyValue<>() {
        @Override
        protected void onDispose(AnthropicClient disposedValue) {
            disposedValue.close();
        }

        @Override
        protected AnthropicClient initialize() throws DBException {
            String baseUrl = properties.getEffectiveBaseUrl();
            String token = properties.getEffectiveToken();
            AnthropicClient newClient = createClient(token, baseUrl);
            newClient.setTimeout(properties.getTimeout());
            return newClient;
        }
    };

    /**
     * Sends the token as a bearer token only when it comes from ANTHROPIC_AUTH_TOKEN with no
     * ANTHROPIC_API_KEY set. Every other token goes through the plain constructor.
     */
    protected AnthropicClient createClient(String token, String baseUrl) {
        return properties.isAuthTokenFromEnvironment()
            ? AnthropicClient.createBearerClient(baseUrl, token)
            : new AnthropicClient(token, baseUrl);
    }

    @Override
    public List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException {
        return mapModels(
            monitor,
            client.getInstance().loadModels(monitor),
            AnthropicModelDTO::id,
            AnthropicModels::fromApiModel
        );
    }

    @Override
    public AIEngineResponse requestCompletion(
        DBRProgressMonitor monitor,
        AIEngineRequest request
    ) throws DBException {
        AnthropicChatCompletionResult completionResult = complete(monitor, request.getMessages(), request.getFunctions());
        // Only the first tool_use block becomes a function call. Any further tool_use blocks and
        // all text blocks are dropped in that case.
        Optional<AnthropicChatCompletionResult.Content> functionCallContent = completionResult.content().stream()
            .filter(it -> it.type().equals(AnthropicConstants.TYPE_TOOL_USE))
            .findFirst();
        // Input tokens include both cache-creation and cache-read tokens
        AIUsage usage = new AIUsage(
            (completionResult.usage().inputTokens() == null ? 0 : completionResult.usage().inputTokens())
                + (completionResult.usage().cacheCreationInputTokens() == null ? 0 : completionResult.usage().cacheCreationInputTokens())
                + (completionResult.usage().cacheReadInputTokens() == null ? 0 : completionResult.usage().cacheReadInputTokens()),
            completionResult.usage().cacheReadInputTokens() == null ? 0 : completionResult.usage().cacheReadInputTokens(),
            completionResult.usage().outputTokens() == null ? 0 : completionResult.usage().outputTokens(),
            0
        );
        // Both branches carry the same usage. Null counts count as 0. For example, 100 uncached,
        // 20 cache-creation and 30 cache-read tokens report 150 input tokens, 30 of them cached.
        if (functionCallContent.isPresent()) {
            AnthropicChatCompletionResult.Content content = functionCallContent.get();
            // The tool use id is kept in the call metadata so that fromMessages can pair the later
            // tool_result with this same id. A null id leaves the metadata null.
            AIFunctionCall functionCall = new AIFunctionCall(
                content.name(),
                content.input(),
                content.id() == null ? null : Map.of(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID, content.id())
            );
            return new AIEngineResponse(functionCall, usage);
        } else {
            // Blocks of any type other than "text" are skipped. If there are none, the result has
            // an empty choices list.
            List<String> choices = completionResult.content().stream()
                .filter(it -> it.type().equals("text"))
                .map(AnthropicChatCompletionResult.Content::text)
                .toList();
            return new AIEngineResponse(AIMessageType.ASSISTANT, choices, usage);
        }
    }

    @Override
    public void requestCompletionStream(
        DBRProgressMonitor monitor,
        AIEngineRequest request,
        AIEngineResponseConsumer listener
    ) throws DBException {
        AnthropicChatCompletionRequest completionRequest = createCompletionRequest(request.getMessages(), request.getFunctions());
        // Streaming requests are built exactly like blocking ones, apart from this flag.
        completionRequest.setStream(true);
        client.getInstance().createChatCompletionStream(monitor, completionRequest, listener);
    }

    @Override
    public int getContextWindowSize(DBRProgressMonitor monitor) {
        // The catalog result is discarded. It is loaded before getContextSize because the model
        // lookup there reads only cached catalog entries.
        getModelCatalog(monitor);
        return properties.getContextSize();
    }

    @Override
    public void close() throws DBException {
        client.dispose();
    }

    @NotNull
    private AnthropicChatCompletionResult complete(
        DBRProgressMonitor monitor,
        List<AIMessage> messages,
        List<AIFunctionDescriptor> functions
    ) throws DBException {
        AnthropicChatCompletionRequest completionRequest = createCompletionRequest(messages, functions);
        return client.getInstance().createChatCompletion(monitor, completionRequest);
    }

    /**
     * SYSTEM messages never enter the message list. Only the first one is sent, in the separate
     * system field.
     */
    private AnthropicChatCompletionRequest createCompletionRequest(
        List<AIMessage> messages,
        List<AIFunctionDescriptor> functions
    ) throws DBException {
        AnthropicChatCompletionRequest completionRequest = new AnthropicChatCompletionRequest();

        completionRequest.setMessages(fromMessages(messages));
        completionRequest.setModel(model());
        completionRequest.setTemperature(getRequestTemperature());
        addSystemMessage(messages, completionRequest);
        addAvailableFunctions(completionRequest, functions);

        return completionRequest;
    }

    private void addAvailableFunctions(AnthropicChatCompletionRequest request, List<AIFunctionDescriptor> functions) {
        for (AIFunctionDescriptor function : functions) {
            AnthropicTool tool = new AnthropicTool(function);
            request.addTool(tool);
        }
    }

    /**
     * Later SYSTEM messages are ignored. With none, no system field is set.
     */
    private static void addSystemMessage(List<AIMessage> messages, AnthropicChatCompletionRequest completionRequest) {
        messages.stream()
            .filter(m -> m.getRole() == AIMessageType.SYSTEM)
            .findFirst()
            .ifPresent(aiMessage -> completionRequest.setSystem(aiMessage.getContent()));
    }

    @Override
    protected String model() {
        return properties.getEffectiveModel();
    }

    @Override
    protected double temperature() {
        return properties.getEffectiveTemperature();
    }

    /**
     * USER and ASSISTANT messages map one to one. Each FUNCTION message expands into two messages.
     * SYSTEM and any other roles produce nothing here.
     */
    private static List<AnthropicChatMessage> fromMessages(List<AIMessage> messages) {
        List<AnthropicChatMessage> chatMessages = new ArrayList<>();

        for (AIMessage aiMessage : messages) {
            String role = mapRole(aiMessage.getRole());
            switch (aiMessage.getRole()) {
                case USER, ASSISTANT -> {
                    if (aiMessage.getImages().isEmpty()) {
                        chatMessages.add(new AnthropicChatMessage(role, aiMessage.getContent()));
                    } else {
                        // Images come before the text block. Empty text is left out, so a message
                        // with only images carries only image blocks.
                        List<AnthropicContentBlock> content = new ArrayList<>();
                        aiMessage.getImages().stream().map(AnthropicContentBlock::image).forEach(content::add);

                        if (!aiMessage.getContent().isEmpty()) {
                            content.add(AnthropicContentBlock.text(aiMessage.getContent()));
                        }
                        chatMessages.add(new AnthropicChatMessage(role, content));
                    }
                }
                // Emits an assistant tool_use followed by a user tool_result with the same id,
                // because the API matches every tool_result to the tool_use just before it.
                case FUNCTION -> {
                    AIFunctionCall functionCall = aiMessage.getFunctionCall();
                    // A FUNCTION message without a function call is dropped entirely.
                    if (functionCall != null) {
                        String toolUseID = functionCall.getMessageMetadata() == null
                            ? null
                            : (String) functionCall.getMessageMetadata().get(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID);
                        // Derive a tool use id from the call id when none was recorded
                        if (CommonUtils.isEmpty(toolUseID)) {
                            // For example, an id that prints as 1a2b-3c4d gives "toolu_1a2b3c4d".
                            toolUseID = "toolu_" + functionCall.getId().toString().replace("-", "");
                        }
                        chatMessages.add(new AnthropicChatMessage(role, List.of(
                            AnthropicContentBlock.toolUse(
                                toolUseID,
                                functionCall.getFunctionName(),
                                functionCall.getArguments())
                        )));
                        chatMessages.add(new AnthropicChatMessage(
                            mapRole(AIMessageType.USER),
                            List.of(AnthropicContentBlock.toolResult(toolUseID, getFunctionResultText(aiMessage)))
                        ));
                    }
                }
            }
        }

        // Keeps at least one user turn in the request, for example when the input held only a
        // system message.
        if (chatMessages.isEmpty()) {
            chatMessages.add(
                new AnthropicChatMessage("user", "Respond based on system instructions.")
            );
        }
        return chatMessages;
    }

    /**
     * The function result value wins. Its message content is used when the result is null or
     * renders as an empty string.
     */
    private static String getFunctionResultText(AIMessage m) {
        String result = m.getFunctionResult() == null
            ? null
            : CommonUtils.toString(m.getFunctionResult().getValue());
        return CommonUtils.isEmpty(result) ? m.getContent() : result;
    }

    /**
     * SYSTEM maps to "user" and FUNCTION to "assistant". Any other role gives null.
     */
    private static String mapRole(AIMessageType role) {
        return switch (role) {
            case USER, SYSTEM -> "user";
            case ASSISTANT, FUNCTION -> "assistant";
            default -> null;
        };
    }
}
