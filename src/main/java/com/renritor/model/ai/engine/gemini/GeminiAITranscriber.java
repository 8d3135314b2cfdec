package com.renritor.model.ai.engine.gemini;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AITranscriptResult;
import com.renritor.model.ai.engine.gemini.dto.GeminiCandidate;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateResponse;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.Base64;
import org.jkiss.utils.CommonUtils;

public record GeminiAITranscriber<PROPERTIES extends GeminiProperties>(
    @NotNull GeminiClient client,
    @NotNull PROPERTIES properties) {

    /**
     * This model is used when the properties give no transcribe model.
     */
    public static final String DEFAULT_MODEL = "models/gemini-2.5-flash";

    public static final String URI_TEMPLATE = "%s%s:generateContent";

    private static final Duration API_REQUEST_TIMEOUT = Duration.ofMinutes(2);

    public CompletableFuture<AITranscriptResult> transcribe(@NotNull AIAudioStream audio) {
        String useLanguage = DBWorkbench.getPlatform().getPreferenceStore().getString("ai.language");
        String model = CommonUtils.isEmpty(properties.getTranscribeModel()) ? DEFAULT_MODEL : properties.getTranscribeModel();
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(URI_TEMPLATE.formatted(properties.getEffectiveBaseUrl(), model)))
            .timeout(API_REQUEST_TIMEOUT)
            .header("x-goog-api-key", properties.getEffectiveToken())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofInputStream(() -> {
                // The supplier runs again for each body subscription, so every call builds fresh
                // streams and reopens audio.stream().
                try {
                    // The JSON is sent as three joined streams so the audio is Base64-encoded
                    // while it is sent, never held in memory as a whole.
                    return new SequenceInputStream(Collections.enumeration(List.of(
                        new ByteArrayInputStream(buildJsonPrefix(useLanguage, audio.mimeType())),
                        new Base64InputStream(audio.stream()),
                        new ByteArrayInputStream(buildJsonSuffix())
                    )));
                } catch (IOException e) {
                    // The stream supplier cannot throw checked exceptions, so wrap it in an unchecked one.
                    throw new UncheckedIOException(e);
                }
            }))
            .build();
        return client.getHttpClient()
            .sendAsync(
                request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            )
            .thenApply(response -> {
                // Any 2xx status counts as success; other statuses fail the future with the body
                // included in the message.
                if (response.statusCode() / 100 != 2) {
                    throw new CompletionException(new IOException(
                        "Service API error (" + response.statusCode() + "): " + response.body()));
                }
                try {
                    return parseResponse(response.body());
                } catch (DBException e) {
                    throw new CompletionException("Cannot extract data from response", e);
                }
            });
    }

    /**
     * The returned prefix ends inside an open JSON string; it is valid only when followed by
     * Base64 text and buildJsonSuffix().
     */
    private static byte[] buildJsonPrefix(String language, String mime) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        Writer writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
        JsonWriter jw = new JsonWriter(writer);
        try {
            jw.beginObject();

            jw.name("contents").beginArray();
            jw.beginObject();

            jw.name("parts").beginArray();

            jw.beginObject();

            createPrompt(language, jw);

            // -- end text part
            jw.endObject();

            // This is the second part object; it stays open here and is closed by the suffix.
            jw.beginObject();

            jw.name("inline_data").beginObject();
            jw.name("mime_type").value(mime);
            // The data key and the opening quote are written raw, because JsonWriter can only
            // write a whole string value and the Base64 text is appended later as a stream.
            writer.write(",\"data\":\"");
            // The OutputStreamWriter buffers bytes, so it must be flushed before the bytes are
            // taken from bos, or the tail of the prefix is lost.
            writer.flush();

            // The Base64 audio data and the JSON suffix follow this prefix.
            return bos.toByteArray();
        } catch (IOException e) {
            // The in-memory Writer cannot realistically fail; rethrow defensively.
            throw new UncheckedIOException(e);
        }
    }

    private static void createPrompt(String language, JsonWriter jw) throws IOException {
        String base = "Generate a transcript of the speech. Output plain text only.";
        // A null or blank language gives the base prompt only.
        String prompt = language != null && !language.isBlank()
            ? String.format("%s Use %s in your responses", base, language)
            : base;
        jw.name("text").value(prompt);
    }

    /**
     * The byte order must mirror the prefix exactly: the data string, inline_data, the part,
     * parts, the content object, contents, and the root.
     */
    private static byte[] buildJsonSuffix() {
        // Closes the data string and every object and array opened by the prefix.
        return "\"}}]}]}".getBytes(StandardCharsets.UTF_8);
    }

    @NotNull
    private AITranscriptResult parseResponse(String json) throws DBException {
        try {
            GeminiGenerateResponse response = JSONUtils.GSON.fromJson(json, GeminiGenerateResponse.class);
            // Only the first part of each candidate is kept. Candidates with no content or no
            // parts are skipped, and the texts of several candidates are joined with commas.
            String text = response.candidates().stream()
                .map(GeminiCandidate::content)
                .filter(Objects::nonNull)
                .map(GeminiCandidate.Content::parts)
                .filter(parts -> parts != null && !parts.isEmpty())
                .map(parts -> parts.getFirst())
                .map(GeminiCandidate.ContentPart::text)
                .collect(Collectors.joining(","));
            // No usage data is taken from this response, so usage stays null.
            return new AITranscriptResult(text, null);
        } catch (Exception e) {
            throw new DBException("Cannot parse Gemini response", e);
        }
    }

    /**
     * An {@link InputStream} that encodes the bytes of {@code src} into Base64 on the fly, using the
     * {@link org.jkiss.utils.Base64} encoder.
     * <p>
     * The source is read in chunks of {@value #SRC_CHUNK} bytes (a multiple of 3), so the encoded
     * chunks can be concatenated without padding in between.
     * <p>
     * The wrapped {@code src} is closed when this stream is closed.
     */
    public static final class Base64InputStream extends InputStream {
        /**
         * A multiple of 3 bytes encodes to whole 4-char groups with no padding, e.g. 3072 bytes
         * give 4096 chars. Because of this, only the final chunk may end with '='.
         */
        private static final int SRC_CHUNK = 3 * 1024;
        private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

        private final InputStream src;
        private final byte[] inBuf = new byte[SRC_CHUNK];
        private final ByteArrayOutputStream chunk = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        private final OutputStreamWriter writer = new OutputStreamWriter(chunk, StandardCharsets.UTF_8);

        /** Currently buffered encoded bytes pending delivery to the caller. */
        private byte[] outBuf = new byte[0];
        private int pos = 0;
        private boolean eof = false;

        public Base64InputStream(@NotNull InputStream src) {
            this.src = src;
        }

        @Override
        public int read() throws IOException {
            if (pos >= outBuf.length && !refill()) {
                return -1;
            }
            return outBuf[pos++] & 0xFF;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            // At most one encoded chunk is returned per call, so a result shorter than len does
            // not mean the end of the stream.
            if (pos >= outBuf.length && !refill()) {
                return -1;
            }
            int n = Math.min(len, outBuf.length - pos);
            System.arraycopy(outBuf, pos, b, off, n);
            pos += n;
            return n;
        }
        /**
         * Reads and encodes one chunk from the source into {@code outBuf}. Returns {@code false} once the
         * source is exhausted (no further output will be produced).
         */
        private boolean refill() throws IOException {
            // Once the source is exhausted it is not read again.
            if (eof) {
                return false;
            }
            // Read a full chunk so that only the last chunk may need padding
            int n = src.readNBytes(inBuf, 0, inBuf.length);
            if (n <= 0) {
                eof = true;
                outBuf = new byte[0];
                pos = 0;
                return false;
            }

            chunk.reset();
            Base64.encode(inBuf, 0, n, writer);
            writer.flush();
            outBuf = chunk.toByteArray();
            pos = 0;
            // This returns false only if the encoder wrote nothing for non-empty input.
            return outBuf.length > 0;
        }

        @Override
        public void close() throws IOException {
            try {
                src.close();
            } finally {
                super.close();
            }
        }
    }
}
