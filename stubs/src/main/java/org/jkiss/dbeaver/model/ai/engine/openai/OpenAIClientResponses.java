// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.openai.dto.ChatCompletionRequest;
import org.jkiss.dbeaver.model.ai.engine.openai.dto.ChatCompletionResult;
import org.jkiss.dbeaver.model.ai.utils.AIHttpClient;
import org.jkiss.dbeaver.model.ai.utils.AIHttpRequestFilter;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Client of an OpenAI-compatible service: chat completions ({@code {baseUrl}chat/completions},
 * SSE when streaming) and the model list. The request filters are applied to every request.
 */
public class OpenAIClientResponses implements AutoCloseable {
    public static final String DEFAULT_BASE_URL = "https://api.openai.com/v1/";
    /**
     * The metadata key of a function call that holds the service's tool call id.
     */
    public static final String TOOL_CALL_ID = "tool_call_id";

    protected static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    protected final String baseUrl;
    protected final List<AIHttpRequestFilter> requestFilters;
    protected final AIHttpClient client = new AIHttpClient(Duration.ofSeconds(30));
    protected Duration timeout = Duration.ofSeconds(120);

    public OpenAIClientResponses(String baseUrl, List<AIHttpRequestFilter> requestFilters) {
        this.baseUrl = baseUrl;
        this.requestFilters = List.copyOf(requestFilters);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    @NotNull
    public HttpRequest applyFilters(@NotNull HttpRequest request) throws DBException {
        return applyFilters(request, true);
    }

    /**
     * @param setContentType false keeps the request's own Content-Type
     */
    @NotNull
    public HttpRequest applyFilters(@NotNull HttpRequest request, boolean setContentType) throws DBException {
        for (AIHttpRequestFilter filter : requestFilters) {
            request = filter.filter(request, setContentType);
        }
        return request;
    }

    @NotNull
    public ChatCompletionResult createChatCompletion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull ChatCompletionRequest request
    ) throws DBException {
        String json = client.send(monitor, applyFilters(createPost("chat/completions", GSON.toJson(request))));
        ChatCompletionResult result = parse(json, ChatCompletionResult.class);
        if (CommonUtils.isEmpty(result.choices())) {
            throw new DBException("The service answered with no choice: " + json);
        }
        return result;
    }

    /**
     * Streams the completion to the listener: text chunks as they come, then the first function
     * call the model made, the usage, and the end.
     */
    public void createChatCompletionStream(
        @NotNull DBRProgressMonitor monitor,
        @NotNull ChatCompletionRequest request,
        @NotNull AIEngineResponseConsumer listener
    ) throws DBException {
        JsonObject streamOptions = new JsonObject();
        streamOptions.addProperty("include_usage", true);
        ChatCompletionRequest streamRequest = new ChatCompletionRequest(
            request.model(), request.messages(), request.temperature(), request.tools(), true, streamOptions);
        Map<Integer, String[]> toolCalls = new LinkedHashMap<>();
        ChatCompletionResult.Usage usage = null;
        boolean completed = false;
        try (Stream<String> lines = client.sendStreaming(monitor, applyFilters(createPost("chat/completions", GSON.toJson(streamRequest))))) {
            for (Iterator<String> it = lines.iterator(); it.hasNext() && !monitor.isCanceled(); ) {
                String line = it.next();
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).trim();
                if (data.equals("[DONE]")) {
                    completed = true;
                    break;
                }
                ChatCompletionResult chunk = parse(data, ChatCompletionResult.class);
                for (ChatCompletionResult.Choice choice : CommonUtils.safeCollection(chunk.choices())) {
                    ChatCompletionResult.Message delta = choice.delta();
                    if (delta == null) {
                        continue;
                    }
                    if (delta.content() instanceof String text && !text.isEmpty()) {
                        listener.nextChunk(text);
                    }
                    for (ChatCompletionResult.ToolCall call : CommonUtils.safeCollection(delta.toolCalls())) {
                        // A call's id and name come in its first piece, its arguments in pieces
                        String[] parts = toolCalls.computeIfAbsent(
                            call.index() == null ? 0 : call.index(), i -> new String[] {null, null, ""});
                        if (call.id() != null) {
                            parts[0] = call.id();
                        }
                        if (call.function() != null && call.function().name() != null) {
                            parts[1] = call.function().name();
                        }
                        if (call.function() != null && call.function().arguments() != null) {
                            parts[2] += call.function().arguments();
                        }
                    }
                }
                if (chunk.usage() != null) {
                    usage = chunk.usage();
                }
            }
        }
        if (!toolCalls.isEmpty()) {
            String[] first = toolCalls.values().iterator().next();
            listener.functionCall(toFunctionCall(new ChatCompletionResult.ToolCall(
                0, first[0], "function", new ChatCompletionResult.FunctionCall(first[1], first[2]))));
        }
        if (usage != null) {
            listener.usage(toUsage(usage));
        }
        listener.close(completed);
    }

    /**
     * The ids of the models the service offers.
     */
    @NotNull
    public List<String> loadModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        HttpRequest request = HttpRequest.newBuilder(AIHttpUtils.resolve(baseUrl, "models")).timeout(timeout).GET().build();
        ModelList models = parse(client.send(monitor, applyFilters(request)), ModelList.class);
        return CommonUtils.safeCollection(models.data()).stream().map(ModelList.Model::id).toList();
    }

    @NotNull
    public static AIFunctionCall toFunctionCall(@NotNull ChatCompletionResult.ToolCall call) throws DBException {
        String arguments = call.function().arguments();
        Map<String, Object> parsed = CommonUtils.isEmptyTrimmed(arguments)
            ? Map.of()
            : parse(arguments, new TypeToken<Map<String, Object>>() {}.getType());
        return new AIFunctionCall(
            call.function().name(),
            parsed,
            call.id() == null ? null : Map.of(TOOL_CALL_ID, call.id()));
    }

    @NotNull
    public static AIUsage toUsage(ChatCompletionResult.Usage usage) {
        return usage == null ? new AIUsage(0, 0, 0, 0) : new AIUsage(usage.promptTokens(), 0, usage.completionTokens(), 0);
    }

    protected HttpRequest createPost(String path, String json) throws DBException {
        return HttpRequest.newBuilder(AIHttpUtils.resolve(baseUrl, path))
            .timeout(timeout)
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
    }

    private static <T> T parse(String json, java.lang.reflect.Type type) throws DBException {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new DBException("Cannot read the service's answer: " + json, e);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    private record ModelList(List<Model> data) {
        private record Model(String id) {
        }
    }
}
