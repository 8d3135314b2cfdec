package com.renritor.model.ai.engine.ollama;

import com.renritor.model.ai.engine.ollama.dto.OllamaChatChunk;
import com.renritor.model.ai.engine.ollama.dto.OllamaChatRequest;
import com.renritor.model.ai.engine.ollama.dto.OllamaChatResponse;
import com.renritor.model.ai.engine.ollama.dto.OllamaModel;
import com.renritor.model.ai.engine.ollama.dto.OllamaModels;
import com.renritor.model.ai.engine.ollama.dto.OllamaRole;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.utils.AIHttpClient;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Client of the Ollama REST API under "{hostname}/api/": chat (one JSON answer, or NDJSON chunks
 * when streaming) and the list of local models. The JSON is Ollama's: snake_case members and
 * lower-case roles.
 */
public class OllamaClient implements AutoCloseable {
    /**
     * The naming policy maps Java members to Ollama's names, e.g. promptEvalCount to
     * prompt_eval_count and toolCalls to tool_calls.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(OllamaRole.class, new TypeAdapter<OllamaRole>() {
            @Override
            public void write(JsonWriter out, OllamaRole role) throws IOException {
                // Locale.ROOT keeps the case mapping independent of the default locale; ASSISTANT
                // is written as "assistant".
                out.value(role.name().toLowerCase(Locale.ROOT));
            }

            @Override
            public OllamaRole read(JsonReader in) throws IOException {
                // A role the enum lacks throws IllegalArgumentException, which parse turns into a
                // DBException.
                return OllamaRole.valueOf(in.nextString().toUpperCase(Locale.ROOT));
            }
        }.nullSafe())
        .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
            @Override
            public void write(JsonWriter out, Instant instant) throws IOException {
                // Written as ISO-8601 in UTC with a Z suffix. A read string without an offset
                // fails, and parse reports it.
                out.value(instant.toString());
            }

            @Override
            public Instant read(JsonReader in) throws IOException {
                // Ollama writes its local offset, e.g. "2024-05-03T17:29:24.186-07:00"
                return OffsetDateTime.parse(in.nextString()).toInstant();
            }
        }.nullSafe())
        .create();

    private final String hostname;
    @Nullable
    private final String token;
    private final AIHttpClient client = new AIHttpClient(Duration.ofSeconds(30));
    /**
     * Applied to each request as it is built, so setTimeout affects only requests built
     * afterwards.
     */
    private Duration timeout = Duration.ofSeconds(120);

    public OllamaClient(@NotNull String hostname, @Nullable String token) {
        this.hostname = hostname;
        this.token = token;
    }

    public void setTimeout(@NotNull Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * The models the server has pulled ({@code GET /api/tags}).
     */
    @NotNull
    public List<OllamaModel> loadModels(@NotNull DBRProgressMonitor monitor) throws DBException {
        HttpRequest request = newRequest("api/tags").GET().build();
        List<OllamaModel> models = parse(client.send(monitor, request), OllamaModels.class).models();
        // An answer without a "models" member gives an empty list.
        return models == null ? List.of() : models;
    }

    /**
     * One chat answer ({@code POST /api/chat} with stream false).
     */
    @NotNull
    public OllamaChatResponse chat(@NotNull DBRProgressMonitor monitor, @NotNull OllamaChatRequest request) throws DBException {
        return parse(client.send(monitor, post(request)), OllamaChatResponse.class);
    }

    /**
     * Streams the answer to the consumer, one NDJSON chunk a line: the text pieces, the first tool
     * call, and with the last chunk ("done") the usage and the end.
     */
    public void createChatCompletionStream(
        @NotNull DBRProgressMonitor monitor,
        @NotNull OllamaChatRequest request,
        @NotNull AIEngineResponseConsumer consumer
    ) throws DBException {
        boolean called = false;
        boolean completed = false;
        try (Stream<String> lines = client.sendStreaming(monitor, post(request))) {
            // Stops at the done chunk, on cancel, or when the lines run out; lines after done are
            // not read.
            for (Iterator<String> it = lines.iterator(); it.hasNext() && !completed && !monitor.isCanceled(); ) {
                String line = it.next();
                // Blank lines between chunks are skipped.
                if (line.isBlank()) {
                    continue;
                }
                OllamaChatChunk chunk = parse(line, OllamaChatChunk.class);
                var message = chunk.message();
                if (message != null && !CommonUtils.isEmpty(message.content())) {
                    consumer.nextChunk(message.content());
                }
                // Only the first tool call of the first chunk that has any is passed on; later
                // calls are dropped.
                if (message != null && !CommonUtils.isEmpty(message.toolCalls()) && !called) {
                    consumer.functionCall(message.toolCalls().getFirst().toFunctionCall());
                    called = true;
                }
                if (chunk.done()) {
                    // Only the prompt and eval counts come from Ollama; the other two counts are
                    // 0.
                    consumer.usage(new AIUsage(chunk.promptEvalCount(), 0, chunk.evalCount(), 0));
                    completed = true;
                }
            }
        }
        // Reached only when no exception was thrown. completed stays false when the lines end or
        // the monitor is cancelled before a done chunk.
        consumer.close(completed);
    }

    private HttpRequest post(OllamaChatRequest request) throws DBException {
        return newRequest("api/chat")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request)))
            .build();
    }

    private HttpRequest.Builder newRequest(String path) throws DBException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(AIHttpUtils.resolve(hostname, path)).timeout(timeout);
        // A null or empty token sends no Authorization header.
        if (!CommonUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    /**
     * Reads an answer; a stream reports a failure as a line holding only "error".
     */
    private static <T> T parse(String json, Class<T> type) throws DBException {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            // This DBException is not a RuntimeException, so it passes the catch below and keeps
            // Ollama's own message.
            if (object.has("error")) {
                throw new DBException("Ollama error: " + object.get("error").getAsString());
            }
            return GSON.fromJson(object, type);
        } catch (RuntimeException e) {
            throw new DBException("Cannot read the Ollama answer: " + json, e);
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
