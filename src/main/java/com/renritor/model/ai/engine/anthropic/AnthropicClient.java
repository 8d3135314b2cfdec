package com.renritor.model.ai.engine.anthropic;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicChatCompletionRequest;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicChatCompletionResult;
import com.renritor.model.ai.engine.anthropic.dto.AnthropicModelDTO;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.utils.AIHttpClient;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Client of the Anthropic Messages API ({@code {baseUrl}messages}, SSE when streaming) and Models
 * API ({@code {baseUrl}models}). The key goes as {@code x-api-key}, or as a bearer token for a
 * bearer client; every request carries the API version.
 */
public class AnthropicClient implements AutoCloseable {
    public static final String API_VERSION = "2023-06-01";

    private static final Gson GSON = new Gson();
    private static final Type INPUT_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private final String baseUrl;
    private final String authHeader;
    private final String authValue;
    /**
     * Requests built by this client get the 120-second timeout below, not this duration;
     * setTimeout changes it.
     */
    private final AIHttpClient client = new AIHttpClient(Duration.ofSeconds(30));
    private Duration timeout = Duration.ofSeconds(120);

    public AnthropicClient(String token, String baseUrl) {
        this(baseUrl, "x-api-key", token);
    }

    private AnthropicClient(String baseUrl, String authHeader, String authValue) {
        this.baseUrl = baseUrl;
        this.authHeader = authHeader;
        this.authValue = authValue;
    }

    /**
     * A client that sends the token as {@code Authorization: Bearer}.
     */
    @NotNull
    public static AnthropicClient createBearerClient(String baseUrl, String token) {
        // An empty token stores null, so request() sends no Authorization header at all.
        return new AnthropicClient(baseUrl, "Authorization", CommonUtils.isEmpty(token) ? null : "Bearer " + token);
    }

    public void setTimeout(@NotNull Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * All models the service lists, page by page.
     */
    @NotNull
    public List<AnthropicModelDTO> loadModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        List<AnthropicModelDTO> models = new ArrayList<>();
        String afterId = null;
        do {
            // Each page asks for up to 1000 models. From the second page on, after_id is the
            // previous page's last_id, URL-encoded, e.g. "models?limit=1000&after_id=X".
            String path = "models?limit=1000" + (afterId == null ? "" : "&after_id=" + URLEncoder.encode(afterId, StandardCharsets.UTF_8));
            ModelPage page = parse(client.send(monitor, request(path).GET().build()), ModelPage.class);
            models.addAll(CommonUtils.safeCollection(page.data()));
            // Paging stops when has_more is false or when last_id is missing. A page that claims
            // more but gives no id ends the loop instead of fetching the first page again.
            afterId = page.hasMore() && !CommonUtils.isEmpty(page.lastId()) ? page.lastId() : null;
        } while (afterId != null && !monitor.isCanceled());
        return models;
    }

    @NotNull
    public AnthropicChatCompletionResult createChatCompletion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AnthropicChatCompletionRequest request
    ) throws DBException {
        return parse(client.send(monitor, post(request)), AnthropicChatCompletionResult.class);
    }

    /**
     * Streams the answer to the consumer: text deltas as they come, then the first tool use, the
     * usage, and the end (completed when the service sent message_stop).
     */
    public void createChatCompletionStream(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AnthropicChatCompletionRequest request,
        @NotNull AIEngineResponseConsumer consumer
    ) throws DBException {
        // This marks the caller's request object itself; it stays set for streaming afterwards.
        request.setStream(true);
        String toolId = null;
        String toolName = null;
        StringBuilder toolInput = new StringBuilder();
        // -1 means no tool use has been seen yet. Only the first tool_use block is kept; later
        // blocks and their input deltas are ignored.
        int toolIndex = -1;
        AnthropicChatCompletionResult.Usage startUsage = null;
        Integer outputTokens = null;
        boolean completed = false;
        try (Stream<String> lines = client.sendStreaming(monitor, post(request))) {
            // The loop ends at message_stop even if more lines follow. A cancel ends it with
            // completed still false.
            for (Iterator<String> it = lines.iterator(); it.hasNext() && !monitor.isCanceled() && !completed; ) {
                String line = it.next();
                // Event-name and blank SSE lines are skipped; the event type is read from the JSON
                // instead.
                if (!line.startsWith("data:")) {
                    continue;
                }
                // Drops the five-character "data:" prefix and the spaces around it. A line that is
                // not JSON throws DBException and ends the stream.
                JsonObject event = parse(line.substring(5).trim(), JsonObject.class);
                switch (string(event, "type")) {
                    // message_start carries the input and cache counts. The output count comes
                    // later, in message_delta.
                    case "message_start" -> startUsage = GSON.fromJson(
                        event.getAsJsonObject("message").get("usage"), AnthropicChatCompletionResult.Usage.class);
                    case "content_block_start" -> {
                        JsonObject block = event.getAsJsonObject("content_block");
                        if (AnthropicConstants.TYPE_TOOL_USE.equals(string(block, "type")) && toolIndex < 0) {
                            toolIndex = event.get("index").getAsInt();
                            toolId = string(block, "id");
                            toolName = string(block, "name");
                        }
                    }
                    case "content_block_delta" -> {
                        JsonObject delta = event.getAsJsonObject("delta");
                        if ("text_delta".equals(string(delta, "type"))) {
                            String text = string(delta, "text");
                            if (!CommonUtils.isEmpty(text)) {
                                consumer.nextChunk(text);
                            }
                        } else if ("input_json_delta".equals(string(delta, "type")) && event.get("index").getAsInt() == toolIndex) {
                            toolInput.append(CommonUtils.notEmpty(string(delta, "partial_json")));
                        }
                    }
                    case "message_delta" -> {
                        JsonObject usage = event.getAsJsonObject("usage");
                        if (usage != null && usage.has("output_tokens")) {
                            // A later message_delta replaces an earlier output count.
                            outputTokens = usage.get("output_tokens").getAsInt();
                        }
                    }
                    case "message_stop" -> completed = true;
                    // This throws out of the loop, so the consumer gets no tool call, no usage and
                    // no close.
                    case "error" -> throw new DBException("Service API error: " + string(event.getAsJsonObject("error"), "message"));
                    default -> {
                        // ping and content_block_stop carry nothing to pass on
                    }
                }
            }
        }
        // The tool call and usage are sent only after the stream ends, so the consumer sees all
        // text first.
        if (toolName != null) {
            // A tool used with no input yields an empty map rather than a parse failure on "".
            Map<String, Object> input = toolInput.isEmpty() ? Map.of() : parse(toolInput.toString(), INPUT_TYPE);
            consumer.functionCall(new AIFunctionCall(
                toolName, input, toolId == null ? null : Map.of(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID, toolId)));
        }
        if (startUsage != null || outputTokens != null) {
            consumer.usage(toUsage(startUsage, outputTokens));
        }
        // completed is false when the request was cancelled or the stream ended without
        // message_stop.
        consumer.close(completed);
    }

    /**
     * Input tokens add cache-creation and cache-read tokens; absent counts are 0.
     */
    private static AIUsage toUsage(AnthropicChatCompletionResult.Usage usage, Integer outputTokens) {
        // Input counts cache creation and cache reads as well. For example, input 10, creation 5
        // and read 20 give input 35 with 20 cached. The count from message_delta wins over
        // message_start's output.
        if (usage == null) {
            usage = new AnthropicChatCompletionResult.Usage(null, null, null, null);
        }
        int cacheRead = usage.cacheReadInputTokens() == null ? 0 : usage.cacheReadInputTokens();
        return new AIUsage(
            (usage.inputTokens() == null ? 0 : usage.inputTokens())
                + (usage.cacheCreationInputTokens() == null ? 0 : usage.cacheCreationInputTokens()) + cacheRead,
            cacheRead,
            outputTokens != null ? outputTokens : usage.outputTokens() == null ? 0 : usage.outputTokens(),
            0);
    }

    private HttpRequest post(AnthropicChatCompletionRequest request) throws DBException {
        return request("messages")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request)))
            .build();
    }

    private HttpRequest.Builder request(String path) throws DBException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(AIHttpUtils.resolve(baseUrl, path))
            .timeout(timeout)
            .header("anthropic-version", API_VERSION);
        // No auth header is sent when the value is empty, as for a bearer client made without a
        // token.
        if (!CommonUtils.isEmpty(authValue)) {
            builder.header(authHeader, authValue);
        }
        return builder;
    }

    /**
     * Gives "" for a null object, a missing member or JSON null, so the switch and the equals
     * checks never meet null.
     */
    private static String string(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static <T> T parse(String json, Type type) throws DBException {
        try {
            T result = GSON.fromJson(json, type);
            // Gson returns null for empty input; that is treated as a failure to read.
            if (result == null) {
                throw new JsonParseException("empty answer");
            }
            return result;
        } catch (JsonParseException e) {
            // The message includes the whole raw answer.
            throw new DBException("Cannot read the service's answer: " + json, e);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    /**
     * When has_more is missing, Gson leaves it false, which ends paging.
     */
    private record ModelPage(
        List<AnthropicModelDTO> data,
        @SerializedName("has_more") boolean hasMore,
        @SerializedName("last_id") String lastId
    ) {
    }
}
