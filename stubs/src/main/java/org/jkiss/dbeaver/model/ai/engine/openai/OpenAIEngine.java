// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.engine.openai.dto.ChatCompletionRequest;
import org.jkiss.dbeaver.model.ai.engine.openai.dto.ChatCompletionResult;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Engine of OpenAI-compatible chat completions. The client is created on first use by
 * {@link #createClient()} and released by {@link #close()}.
 */
public class OpenAIEngine<PROPERTIES extends OpenAIBaseProperties> extends BaseCompletionEngine<PROPERTIES> {
    private static final Gson GSON = new Gson();

    protected final DisposableLazyValue<OpenAIClientResponses, DBException> openAiService = new DisposableLazyValue<>() {
        @Override
        protected OpenAIClientResponses initialize() throws DBException {
            OpenAIClientResponses client = createClient();
            client.setTimeout(properties.getTimeout());
            return client;
        }

        @Override
        protected void onDispose(OpenAIClientResponses disposedValue) {
            disposedValue.close();
        }
    };

    public OpenAIEngine(PROPERTIES properties) {
        super(properties);
    }

    /**
     * A client at the effective base URL (the public endpoint when none) with the effective token.
     */
    protected OpenAIClientResponses createClient() throws DBException {
        String baseUrl = properties.getEffectiveBaseUrl();
        return new OpenAIClientResponses(
            CommonUtils.isEmpty(baseUrl) ? OpenAIClientResponses.DEFAULT_BASE_URL : baseUrl,
            List.of(new OpenAIRequestFilter(properties.getEffectiveToken(), properties.getCustomHeaders())));
    }

    @Override
    protected String getCatalogProviderId() {
        return "openai";
    }

    @Override
    public List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException {
        return mapModels(
            monitor,
            openAiService.getInstance().loadModels(monitor),
            id -> id,
            (id, entry) -> {
                AIModel model = new AIModel(id, null, Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING));
                return entry == null ? model : entry.enrich(model);
            });
    }

    /**
     * The first tool call of the first choice when there is one, else the text of every choice.
     */
    @Override
    public AIEngineResponse requestCompletion(DBRProgressMonitor monitor, AIEngineRequest request) throws DBException {
        ChatCompletionResult result = complete(monitor, request.getMessages(), request.getFunctions());
        List<ChatCompletionResult.ToolCall> toolCalls = result.choices().getFirst().message().toolCalls();
        if (!CommonUtils.isEmpty(toolCalls)) {
            return new AIEngineResponse(
                OpenAIClientResponses.toFunctionCall(toolCalls.getFirst()),
                OpenAIClientResponses.toUsage(result.usage()));
        }
        return new AIEngineResponse(
            AIMessageType.ASSISTANT,
            result.choices().stream().map(choice -> CommonUtils.toString(choice.message().content())).toList(),
            OpenAIClientResponses.toUsage(result.usage()));
    }

    @Override
    public void requestCompletionStream(
        DBRProgressMonitor monitor,
        AIEngineRequest request,
        AIEngineResponseConsumer listener
    ) throws DBException {
        openAiService.getInstance().createChatCompletionStream(
            monitor, createCompletionRequest(request.getMessages(), request.getFunctions()), listener);
    }

    @Override
    public int getContextWindowSize(DBRProgressMonitor monitor) throws DBException {
        return properties.getContextSize();
    }

    @Override
    public void close() throws DBException {
        openAiService.dispose();
    }

    protected ChatCompletionResult complete(DBRProgressMonitor monitor, List<AIMessage> messages) throws DBException {
        return complete(monitor, messages, List.of());
    }

    protected ChatCompletionResult complete(
        DBRProgressMonitor monitor,
        List<AIMessage> messages,
        List<AIFunctionDescriptor> functions
    ) throws DBException {
        return openAiService.getInstance().createChatCompletion(monitor, createCompletionRequest(messages, functions));
    }

    protected ChatCompletionRequest createCompletionRequest(
        List<AIMessage> messages,
        List<AIFunctionDescriptor> functions
    ) throws DBException {
        List<JsonObject> tools = functions.stream().map(OpenAIEngine::toTool).toList();
        return new ChatCompletionRequest(
            model(), toChatMessages(messages), getRequestTemperature(), tools.isEmpty() ? null : tools, null, null);
    }

    /**
     * A message with a function call becomes an assistant message with the tool call; a FUNCTION
     * message then adds a tool message with the result.
     */
    protected static List<ChatCompletionResult.Message> toChatMessages(List<AIMessage> messages) {
        List<ChatCompletionResult.Message> result = new ArrayList<>();
        for (AIMessage message : messages) {
            AIFunctionCall call = message.getFunctionCall();
            if (call == null) {
                result.add(new ChatCompletionResult.Message(roleOf(message.getRole()), contentOf(message), null, null));
                continue;
            }
            String id = call.getMessageMetadata() == null ? null : call.getMessageMetadata().get(OpenAIClientResponses.TOOL_CALL_ID);
            if (CommonUtils.isEmpty(id)) {
                id = "call_" + call.getId().toString().replace("-", "");
            }
            result.add(new ChatCompletionResult.Message("assistant", null, List.of(new ChatCompletionResult.ToolCall(
                null, id, "function", new ChatCompletionResult.FunctionCall(call.getFunctionName(), GSON.toJson(call.getArguments())))), null));
            if (message.getRole() == AIMessageType.FUNCTION) {
                result.add(new ChatCompletionResult.Message("tool", message.getContent(), null, id));
            }
        }
        return result;
    }

    private static String roleOf(AIMessageType type) {
        return switch (type) {
            case SYSTEM -> "system";
            case USER -> "user";
            case ASSISTANT, FUNCTION -> "assistant";
        };
    }

    /**
     * The text, or the text and images as content parts.
     */
    private static Object contentOf(AIMessage message) {
        if (message.getImages().isEmpty()) {
            return message.getContent();
        }
        List<Map<String, Object>> parts = new ArrayList<>();
        if (!message.getContent().isEmpty()) {
            parts.add(Map.of("type", "text", "text", message.getContent()));
        }
        for (AIImageAttachment image : message.getImages()) {
            parts.add(Map.of("type", "image_url", "image_url", Map.of("url", "data:" + image.mediaType() + ";base64," + image.data())));
        }
        return parts;
    }

    private static JsonObject toTool(AIFunctionDescriptor function) {
        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();
        for (AIFunctionParameter parameter : function.getParameters()) {
            JsonObject property = new JsonObject();
            property.addProperty("type", parameter.getType());
            property.addProperty("description", parameter.getDescription());
            if (!CommonUtils.isEmpty(parameter.getValidValues())) {
                property.add("enum", GSON.toJsonTree(parameter.getValidValues()));
            }
            properties.add(parameter.getName(), property);
            if (parameter.isRequired()) {
                required.add(parameter.getName());
            }
        }
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        parameters.add("properties", properties);
        parameters.add("required", required);
        JsonObject definition = new JsonObject();
        definition.addProperty("name", function.getFullId());
        definition.addProperty("description", function.getAiDescription());
        definition.add("parameters", parameters);
        JsonObject tool = new JsonObject();
        tool.addProperty("type", "function");
        tool.add("function", definition);
        return tool;
    }
}
