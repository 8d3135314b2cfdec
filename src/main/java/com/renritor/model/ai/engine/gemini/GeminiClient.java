package com.renritor.model.ai.engine.gemini;

import com.renritor.model.ai.engine.gemini.dto.GeminiCandidate;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateRequest;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateResponse;
import com.renritor.model.ai.engine.gemini.dto.GeminiModel;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.utils.AIHttpClient;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Client of the Gemini API under its versioned base URL ({@code .../v1beta/}). The API key, given
 * URL-encoded, goes in the {@code key} query parameter; an error status fails with the service's
 * answer.
 */
public class GeminiClient implements AutoCloseable {
    private final String baseUrl;
    private final AIHttpClient client = new AIHttpClient(Duration.ofSeconds(30));
    private Duration timeout = Duration.ofSeconds(120);

    public GeminiClient(@NotNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setTimeout(@NotNull Duration timeout) {
        this.timeout = timeout;
    }

    @NotNull
    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    @Override
    public void close() {
        client.close();
    }

    /**
     * @param modelName the resource name, "models/{id}"
     */
    @NotNull
    public GeminiModel getModelInformation(@NotNull String modelName, @NotNull DBRProgressMonitor monitor, @NotNull String apiKey) throws DBException {
        // The model name is used as a relative path. The key is appended as given, so it must
        // already be URL-encoded.
        return parse(client.send(monitor, get(modelName + "?key=" + apiKey)), GeminiModel.class);
    }

    /**
     * All models, page by page.
     */
    @NotNull
    public List<GeminiModel> loadModels(@NotNull DBRProgressMonitor monitor, @NotNull String apiKey) throws DBException {
        List<GeminiModel> models = new ArrayList<>();
        String pageToken = null;
        do {
            // Only the page token is encoded here; the key is appended as given.
            String query = pageToken == null ? "" : "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
            // The first page asks for "models?pageSize=1000&key=K". Later pages ask for
            // "models?pageSize=1000&pageToken=T&key=K".
            ModelList page = parse(client.send(monitor, get("models?pageSize=1000" + query + "&key=" + apiKey)), ModelList.class);
            models.addAll(CommonUtils.safeCollection(page.models()));
            // An empty or missing nextPageToken ends paging. A cancel stops after the current page
            // and returns what was gathered.
            pageToken = CommonUtils.isEmpty(page.nextPageToken()) ? null : page.nextPageToken();
        } while (pageToken != null && !monitor.isCanceled());
        return models;
    }

    @NotNull
    public GeminiGenerateResponse generateContent(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String apiKey,
        @NotNull GeminiGenerateRequest request,
        @NotNull String modelName
    ) throws DBException {
        // The path is "{modelName}:generateContent?key=K", e.g. "models/M:generateContent?key=K".
        return parse(client.send(monitor, post(modelName + ":generateContent?key=" + apiKey, request)), GeminiGenerateResponse.class);
    }

    /**
     * Streams the answer (server-sent events) to the consumer: text chunks as they come, every
     * function call with its position among the response's calls, the last usage reported, and the end.
     */
    public void generateStreamContent(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String apiKey,
        @NotNull GeminiGenerateRequest request,
        @NotNull String modelName,
        @NotNull AIEngineResponseConsumer consumer
    ) throws DBException {
        GeminiGenerateResponse.UsageMetadata usage = null;
        // Counts across all chunks, so each call of the stream gets its own position even when one
        // response spreads its calls over several chunks.
        int callIndex = 0;
        // alt=sse makes the service answer with server-sent events; only their data lines are
        // read.
        try (Stream<String> lines = client.sendStreaming(monitor, post(modelName + ":streamGenerateContent?alt=sse&key=" + apiKey, request))) {
            for (Iterator<String> it = lines.iterator(); it.hasNext() && !monitor.isCanceled(); ) {
                String line = it.next();
                if (!line.startsWith("data:")) {
                    continue;
                }
                // A chunk that is not JSON throws and ends the stream without closing the
                // consumer.
                GeminiGenerateResponse chunk = parse(line.substring(5).trim(), GeminiGenerateResponse.class);
                // Only the first candidate is read, as in generateContent
                GeminiCandidate.Content content = chunk.candidates().isEmpty() ? null : chunk.candidates().getFirst().content();
                List<GeminiCandidate.ContentPart> parts = content == null || content.parts() == null ? List.of() : content.parts();
                for (GeminiCandidate.ContentPart part : parts) {
                    if (part.functionCall() != null) {
                        // Calls of one response may come in several chunks
                        part.setCallOrigin(chunk.responseId(), callIndex++);
                        consumer.functionCall(part.toAIFunctionCall());
                    } else if (!CommonUtils.isEmpty(part.text())) {
                        consumer.nextChunk(part.text());
                    }
                }
                if (chunk.usageMetadata() != null) {
                    // Each chunk may carry usage again; the last one seen is reported, not a sum.
                    usage = chunk.usageMetadata();
                }
            }
        }
        if (usage != null) {
            consumer.usage(new AIUsage(
                usage.promptTokenCount(), usage.cachedContentTokenCount(), usage.candidatesTokenCount(), usage.thoughtsTokenCount()));
        }
        // A stream that ends without a cancel counts as completed, whatever its last chunk held.
        consumer.close(!monitor.isCanceled());
    }

    private record ModelList(List<GeminiModel> models, String nextPageToken) {
    }

    private HttpRequest get(String path) throws DBException {
        return HttpRequest.newBuilder(AIHttpUtils.resolve(baseUrl, path))
            .timeout(timeout)
            .header("Accept", "application/json")
            .GET()
            .build();
    }

    private HttpRequest post(String path, GeminiGenerateRequest request) throws DBException {
        return HttpRequest.newBuilder(AIHttpUtils.resolve(baseUrl, path))
            .timeout(timeout)
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(JSONUtils.GSON.toJson(request)))
            .build();
    }

    private static <T> T parse(String json, Class<T> type) throws DBException {
        try {
            T result = JSONUtils.GSON.fromJson(json, type);
            if (result == null) {
                // DBException is not a RuntimeException, so it passes the catch below unwrapped.
                throw new DBException("Empty answer from the Gemini API");
            }
            return result;
        } catch (RuntimeException e) {
            throw new DBException("Cannot parse the Gemini API answer: " + e.getMessage(), e);
        }
    }
}
