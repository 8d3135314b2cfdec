package com.renritor.model.ai.engine.openai;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AITranscriptResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIClientResponses;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class OpenAITranscriber<PROPERTIES extends OpenAIBaseProProperties> {
    private static final Log log = Log.getLog(OpenAITranscriber.class);

    public static final String ENDPOINT = "audio/transcriptions";

    private static final String FORMAT_JSON = "json";

    private static final String FIELD_MODEL = "model";
    private static final String FIELD_RESPONSE_FORMAT = "response_format";
    private static final String FIELD_LANGUAGE = "language";
    private static final String FIELD_PROMPT = "prompt";

    private static final String CRLF = "\r\n";

    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AITranscriptResult.Usage.class, new UsageAdapter())
        .create();

    private final OpenAIClientResponses client;
    private final PROPERTIES properties;
    private final URI uri;

    public OpenAITranscriber(@NotNull OpenAIClientResponses client, @NotNull PROPERTIES properties) {
        this(client, properties, URI.create("https://api.openai.com/v1/").resolve(ENDPOINT));
    }

    public OpenAITranscriber(@NotNull OpenAIClientResponses client,
                             @NotNull PROPERTIES properties,
                             @NotNull URI uri) {
        this.client = client;
        this.properties = properties;
        this.uri = uri;
    }


    public CompletableFuture<AITranscriptResult> transcribe(@NotNull AIAudioStream audio) throws DBException {
        // A random boundary makes a clash with bytes inside the audio file unlikely.
        String boundary = "Boundary-" + UUID.randomUUID();
        HttpRequest request = createRequestBuilder(boundary)
            .POST(HttpRequest.BodyPublishers.ofInputStream(() -> {
                try {
                    // The supplier may be called again if the body is resubscribed, so the body is
                    // rebuilt each time.
                    return buildMultipartInputStream(audio, boundary, properties.getTranscribeModel());
                } catch (IOException e) {
                    // The stream supplier cannot throw checked exceptions, wrap the checked exception.
                    throw new UncheckedIOException(e);
                }
            }))
            .build();
        // Filters from the client may replace the request, so the returned one is used.
        request = client.applyFilters(request, false);

        return client.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .handle((HttpResponse<String> response, Throwable ex) -> {
                // A transport failure is wrapped, and the cause is kept.
                if (ex != null) {
                    throw new CompletionException("HTTP request failed", ex);
                }
                // Only status 200 counts as success here, unlike the 2xx range used elsewhere.
                if (response.statusCode() != 200) {
                    throw new CompletionException(new IOException(
                        "Service API error (" + response.statusCode() + "): " + response.body()));
                }

                // The body is read as the json response format requested in the form; usage is
                // mapped by UsageAdapter.
                return GSON.fromJson(response.body(), AITranscriptResult.class);
            });
    }

    /**
     * Creates an HTTP request builder for the transcription endpoint.
     *
     * @param boundary The boundary string used for multipart/form-data.
     * @return The configured HttpRequest.Builder.
     */
    protected HttpRequest.Builder createRequestBuilder(@NotNull String boundary) {
        return HttpRequest.newBuilder()
            .uri(uri)
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Builds the multipart/form-data payload as a Stream of InputStreams.
     * This avoids reading the audio into memory.
     *
     * @param audio           The audio stream and metadata.
     * @param boundary        The boundary string separating parts.
     * @param transcribeModel The transcription model name.
     * @return An InputStream containing the full multipart body.
     */
    public static InputStream buildMultipartInputStream(
        @NotNull AIAudioStream audio,
        @NotNull String boundary,
        @NotNull String transcribeModel
    ) throws IOException {
        String mime = audio.mimeType();
        // Every part begins with this delimiter, which has two leading dashes before the boundary.
        String boundaryPrefix = "--" + boundary + CRLF;
        // Build the small text parts in memory.

        // model
        byte[] modelPart = buildPart(FIELD_MODEL, transcribeModel, boundaryPrefix);

        // response_format
        byte[] responsePart = buildPart(FIELD_RESPONSE_FORMAT, FORMAT_JSON, boundaryPrefix);

        // An empty preference is treated as unset, and then no prompt part is sent.
        String useLanguage = DBWorkbench.getPlatform().getPreferenceStore().getString("ai.language");
        if (CommonUtils.isEmpty(useLanguage)) {
            useLanguage = null;
        }

        // Language injection in prompt
        // (Optional)
        byte[] languagePart = null;
        if (useLanguage != null) {
            // The language is passed as a prompt hint, not in the language field.
            languagePart = buildPart(FIELD_PROMPT, "Use language " + useLanguage + " in your responses", boundaryPrefix);
        }

        // file header
        byte[] fileHeaderPart = (boundaryPrefix +
            "Content-Disposition: form-data; name=\"file\"; filename=\"" + audio.fileName() + "\"" + CRLF +
            "Content-Type: " + mime + CRLF + CRLF).getBytes(StandardCharsets.UTF_8);

        // file end
        byte[] endPart = (CRLF + "--" + boundary + "--" + CRLF).getBytes();

        // SequenceInputStream can join multiple streams.
        // We prepare a list of parts
        List<InputStream> parts = new ArrayList<>();
        parts.add(new ByteArrayInputStream(modelPart));
        parts.add(new ByteArrayInputStream(responsePart));

        if (languagePart != null) {
            parts.add(new ByteArrayInputStream(languagePart));
        }

        parts.add(new ByteArrayInputStream(fileHeaderPart));

        // Add the File Stream
        parts.add(audio.stream());

        // Add the closing boundary
        parts.add(new ByteArrayInputStream(endPart));

        // The parts are read one after another, so the audio is streamed, not buffered.
        return new SequenceInputStream(Collections.enumeration(parts));
    }

    private static byte[] buildPart(String field, String value, String boundaryPrefix) {
        return (boundaryPrefix +
            "Content-Disposition: form-data; name=\"" + field + "\"" + CRLF + CRLF +
            value + CRLF).getBytes(StandardCharsets.UTF_8);
    }

    public static class UsageAdapter extends TypeAdapter<AITranscriptResult.Usage> {
        @Override
        public void write(JsonWriter out, AITranscriptResult.Usage value) throws IOException {
            out.beginObject();
            // Only whole seconds are written; fractions of a second are dropped.
            out.name("seconds").value(value.duration().getSeconds());
            out.endObject();
        }

        @Override
        @Nullable
        public AITranscriptResult.Usage read(@NotNull JsonReader in) throws IOException {
            Duration duration = null;
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // Unknown fields are skipped. If "seconds" is absent, the Usage holds a null
                // duration.
                if ("seconds".equals(name)) {
                    duration = Duration.ofSeconds(in.nextLong());
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return new AITranscriptResult.Usage(duration);
        }
    }
}
