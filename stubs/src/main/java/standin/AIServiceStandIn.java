// Stand-in for the AI services the engines call (OpenAI-compatible, Azure OpenAI, Anthropic, Gemini, Ollama), which are not available here.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A small HTTP server on 127.0.0.1 (a free port) that speaks the services' published wire formats
 * and computes every answer from the request. It refuses a key other than the one it was started
 * with (401). A chat answer follows the first rule whose trigger the last user message contains
 * (a reply text, or a call of an offered function with JSON arguments); after a function result
 * it answers with that result; else it echoes the last user message. Usage counts words.
 * <p>
 * Each service is one route line in the constructor and one handler method.
 */
public class AIServiceStandIn implements AutoCloseable {

    /**
     * When the last user message contains the trigger: reply with the text, or call the function.
     */
    public record Rule(String trigger, String reply, String function, String arguments) {
        public static Rule reply(String trigger, String text) {
            return new Rule(trigger, text, null, null);
        }

        public static Rule call(String trigger, String function, String jsonArguments) {
            return new Rule(trigger, null, function, jsonArguments);
        }
    }

    /**
     * What the service answers: a text, or a function call with JSON arguments.
     */
    protected record Answer(String text, String function, String arguments) {
        public boolean isCall() {
            return function != null;
        }

        /**
         * The text or the arguments, as the output the usage counts.
         */
        public String output() {
            return isCall() ? arguments : text;
        }
    }

    /**
     * One request: the exchange, the route's match of the path, and the body.
     */
    protected record Call(HttpExchange exchange, Matcher path, byte[] body) {
        public String group(int group) {
            return path.group(group);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private interface Handler {
        void handle(Call call) throws IOException;
    }

    private static final Gson GSON = new Gson();

    private final String apiKey;
    private final List<Rule> rules;
    private final List<String> models;
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private final AtomicInteger callIds = new AtomicInteger();
    private final ExecutorService executor;
    private final HttpServer server;

    private AIServiceStandIn(String apiKey, List<String> models, List<Rule> rules) throws IOException {
        this.apiKey = apiKey;
        this.models = List.copyOf(models);
        this.rules = List.copyOf(rules);
        routes.put(Pattern.compile("/v1/(chat/completions|embeddings|audio/transcriptions|models)"), this::openAI);
        routes.put(Pattern.compile("/openai/(?:deployments/([^/]+)|v1)/(chat/completions|embeddings|audio/transcriptions)"), this::azure);
        routes.put(Pattern.compile("/anthropic/v1/(messages|models)"), this::anthropic);
        routes.put(Pattern.compile("/api/(chat|tags)"), this::ollama);
        routes.put(Pattern.compile("/v1beta/models(?:/([^/:]+)(?::(generateContent|streamGenerateContent))?)?"), this::gemini);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ai-service-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the service on a free loopback port.
     *
     * @param apiKey the only key it accepts
     * @param models the models it lists
     * @param rules  its reply rules, the first that applies wins
     */
    public static AIServiceStandIn start(String apiKey, List<String> models, Rule... rules) throws IOException {
        return new AIServiceStandIn(apiKey, models, List.of(rules));
    }

    /**
     * The root URL, "http://127.0.0.1:{port}/"; the OpenAI-compatible API is under "v1/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
                Matcher matcher = route.getKey().matcher(exchange.getRequestURI().getPath());
                if (matcher.matches()) {
                    Call call = new Call(exchange, matcher, body);
                    try {
                        route.getValue().handle(call);
                    } catch (RuntimeException e) {
                        // A runtime failure in any handler, Anthropic and Gemini included, is
                        // answered in OpenAI's error format here, while those services send their
                        // own error bodies.
                        openAIError(call, 400, "Invalid request: " + e.getMessage());
                    }
                    return;
                }
            }
            send(exchange, 404, "text/plain", "No route for " + exchange.getRequestURI().getPath());
        }
    }

    // OpenAI: Authorization: Bearer {key}

    private void openAI(Call call) throws IOException {
        if (!("Bearer " + apiKey).equals(call.header("Authorization"))) {
            openAIError(call, 401, "Incorrect API key provided");
            return;
        }
        openAIOperation(call, call.group(1), null);
    }

    // Azure OpenAI: /openai/deployments/{deployment}/... (a deployment among the models) or /openai/v1/..., api-key header, api-version query

    private void azure(Call call) throws IOException {
        // Only the api-key header is accepted here, while Azure OpenAI also takes Microsoft Entra
        // ID bearer tokens in Authorization.
        if (!apiKey.equals(call.header("api-key"))) {
            openAIError(call, 401, "Access denied due to invalid subscription key or wrong API endpoint");
            return;
        }
        if (call.query("api-version") == null) {
            openAIError(call, 400, "Missing required query parameter: api-version");
            return;
        }
        if (call.group(1) != null && !models.contains(call.group(1))) {
            openAIError(call, 404, "DeploymentNotFound", "The API deployment for this resource does not exist: " + call.group(1));
            return;
        }
        openAIOperation(call, call.group(2), call.group(1));
    }

    /**
     * @param deployment the Azure deployment, which stands for the model, or null
     */
    private void openAIOperation(Call call, String operation, String deployment) throws IOException {
        switch (operation) {
            case "chat/completions" -> chatCompletions(call, deployment);
            case "embeddings" -> embeddings(call, deployment);
            case "audio/transcriptions" -> transcription(call, deployment);
            default -> {
                JsonArray data = new JsonArray();
                for (String model : models) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", model);
                    item.addProperty("object", "model");
                    item.addProperty("owned_by", "stand-in");
                    data.add(item);
                }
                JsonObject list = new JsonObject();
                list.addProperty("object", "list");
                list.add("data", data);
                sendJson(call, 200, list);
            }
        }
    }

    private void chatCompletions(Call call, String deployment) throws IOException {
        JsonObject request = call.json();
        JsonArray messages = request.getAsJsonArray("messages");
        if (messages == null || messages.isEmpty()) {
            openAIError(call, 400, "'messages' must be a non-empty array");
            return;
        }
        String lastUser = "";
        int promptTokens = 0;
        for (JsonElement message : messages) {
            String text = openAIText(message.getAsJsonObject().get("content"));
            promptTokens += words(text);
            if ("user".equals(string(message.getAsJsonObject(), "role"))) {
                lastUser = text;
            }
        }
        JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
        // A tool message is not checked against an earlier assistant tool call here, while OpenAI
        // rejects a tool message that answers no preceding tool_calls.
        String toolResult = "tool".equals(string(last, "role")) ? openAIText(last.get("content")) : null;
        Set<String> offered = new HashSet<>();
        if (request.has("tools")) {
            for (JsonElement tool : request.getAsJsonArray("tools")) {
                offered.add(string(tool.getAsJsonObject().getAsJsonObject("function"), "name"));
            }
        }
        Answer answer = answer(lastUser, toolResult, offered);
        // The model is neither required nor checked against the listed models on this route, while
        // OpenAI rejects a request without one and answers 404 for an unknown model.
        String model = deployment != null ? deployment : string(request, "model");
        String callId = "call_" + callIds.incrementAndGet();
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", words(answer.output()));
        usage.addProperty("total_tokens", promptTokens + words(answer.output()));
        String finishReason = answer.isCall() ? "tool_calls" : "stop";

        if (!request.has("stream") || !request.get("stream").getAsBoolean()) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", answer.text());
            if (answer.isCall()) {
                message.add("tool_calls", toolCalls(callId, answer.function(), answer.arguments()));
            }
            JsonObject result = completion("chat.completion", model);
            result.add("choices", choice(message, "message", finishReason));
            result.add("usage", usage);
            sendJson(call, 200, result);
            return;
        }
        try (OutputStream out = openStream(call, "text/event-stream")) {
            JsonObject delta = new JsonObject();
            delta.addProperty("role", "assistant");
            if (answer.isCall()) {
                delta.add("tool_calls", toolCalls(callId, answer.function(), ""));
                sseChunk(out, model, delta, null);
                // The arguments come in two pieces
                String arguments = answer.arguments();
                for (String piece : List.of(arguments.substring(0, arguments.length() / 2), arguments.substring(arguments.length() / 2))) {
                    JsonObject argumentDelta = new JsonObject();
                    argumentDelta.add("tool_calls", toolCalls(null, null, piece));
                    sseChunk(out, model, argumentDelta, null);
                }
            } else {
                delta.addProperty("content", "");
                sseChunk(out, model, delta, null);
                for (String piece : answer.text().split("(?<=\\s)")) {
                    JsonObject textDelta = new JsonObject();
                    textDelta.addProperty("content", piece);
                    sseChunk(out, model, textDelta, null);
                }
            }
            sseChunk(out, model, new JsonObject(), finishReason);
            JsonObject options = request.getAsJsonObject("stream_options");
            if (options != null && options.has("include_usage") && options.get("include_usage").getAsBoolean()) {
                JsonObject usageChunk = completion("chat.completion.chunk", model);
                usageChunk.add("choices", new JsonArray());
                usageChunk.add("usage", usage);
                writeLine(out, "data: " + GSON.toJson(usageChunk) + "\n");
            }
            writeLine(out, "data: [DONE]\n");
        }
    }

    private void sseChunk(OutputStream out, String model, JsonObject delta, String finishReason) throws IOException {
        JsonObject chunk = completion("chat.completion.chunk", model);
        chunk.add("choices", choice(delta, "delta", finishReason));
        writeLine(out, "data: " + GSON.toJson(chunk) + "\n");
    }

    private static JsonObject completion(String object, String model) {
        JsonObject result = new JsonObject();
        result.addProperty("id", "chatcmpl-stand-in");
        result.addProperty("object", object);
        result.addProperty("created", System.currentTimeMillis() / 1000);
        result.addProperty("model", model);
        return result;
    }

    private static JsonArray choice(JsonObject message, String member, String finishReason) {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add(member, message);
        choice.addProperty("finish_reason", finishReason);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        return choices;
    }

    /**
     * A one-call tool_calls array; id and name are left out when null (later stream pieces).
     */
    private static JsonArray toolCalls(String id, String name, String arguments) {
        JsonObject function = new JsonObject();
        if (name != null) {
            function.addProperty("name", name);
        }
        function.addProperty("arguments", arguments);
        JsonObject toolCall = new JsonObject();
        toolCall.addProperty("index", 0);
        if (id != null) {
            toolCall.addProperty("id", id);
            toolCall.addProperty("type", "function");
        }
        toolCall.add("function", function);
        JsonArray calls = new JsonArray();
        calls.add(toolCall);
        return calls;
    }

    private void embeddings(Call call, String deployment) throws IOException {
        JsonObject request = call.json();
        JsonElement input = request.get("input");
        if (input == null) {
            openAIError(call, 400, "'input' is required");
            return;
        }
        List<String> texts = input.isJsonArray()
            ? input.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()
            : List.of(input.getAsString());
        String encoding = request.has("encoding_format") ? request.get("encoding_format").getAsString() : "float";
        if (!encoding.equals("float") && !encoding.equals("base64")) {
            openAIError(call, 400, "'encoding_format' must be 'float' or 'base64', not '" + encoding + "'");
            return;
        }
        // 1536 is the default whatever the model, while OpenAI's default size depends on the
        // model, for example 3072 for text-embedding-3-large.
        int dimension = request.has("dimensions") ? request.get("dimensions").getAsInt() : 1536;
        JsonArray data = new JsonArray();
        int tokens = 0;
        for (int i = 0; i < texts.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("object", "embedding");
            item.addProperty("index", i);
            float[] vector = embed(texts.get(i), dimension);
            if (encoding.equals("base64")) {
                // Little-endian float32 values, as the published API encodes them
                ByteBuffer bytes = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asFloatBuffer().put(vector);
                item.addProperty("embedding", Base64.getEncoder().encodeToString(bytes.array()));
            } else {
                item.add("embedding", GSON.toJsonTree(vector));
            }
            data.add(item);
            tokens += words(texts.get(i));
        }
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", tokens);
        usage.addProperty("total_tokens", tokens);
        JsonObject result = new JsonObject();
        result.addProperty("object", "list");
        result.add("data", data);
        result.addProperty("model", deployment != null ? deployment : string(request, "model"));
        result.add("usage", usage);
        sendJson(call, 200, result);
    }

    /**
     * Reports the duration of the uploaded WAV, the model, and the prompt when one was sent.
     */
    private void transcription(Call call, String deployment) throws IOException {
        String contentType = call.header("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (contentType == null || !contentType.startsWith("multipart/form-data") || boundaryAt < 0) {
            openAIError(call, 400, "Content-Type must be multipart/form-data with a boundary, not " + contentType);
            return;
        }
        Map<String, byte[]> form = parseMultipart(call.body(), contentType.substring(boundaryAt + 9).replace("\"", ""));
        String model = deployment != null ? deployment : formValue(form, "model");
        if (form.get("file") == null || model == null) {
            openAIError(call, 400, "'file' and 'model' are required");
            return;
        }
        double seconds;
        // Only what javax.sound reads by default (WAV, AIFF, AU) gets through here, while OpenAI
        // also takes formats such as mp3, m4a and webm.
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(form.get("file")))) {
            seconds = audio.getFrameLength() / audio.getFormat().getFrameRate();
        } catch (Exception e) {
            openAIError(call, 400, "Invalid file format: " + e.getMessage());
            return;
        }
        String prompt = formValue(form, "prompt");
        String text = String.format(Locale.ROOT, "%.1f seconds of audio transcribed by %s", seconds, model)
            + (prompt == null ? "" : ". Prompt: " + prompt);
        // Only text is sent as plain text here, so srt and vtt also get JSON, while OpenAI sends
        // those two as subtitle text.
        if ("text".equals(formValue(form, "response_format"))) {
            send(call.exchange(), 200, "text/plain", text);
            return;
        }
        JsonObject usage = new JsonObject();
        usage.addProperty("type", "duration");
        usage.addProperty("seconds", (long) Math.ceil(seconds));
        JsonObject result = new JsonObject();
        result.addProperty("text", text);
        result.add("usage", usage);
        sendJson(call, 200, result);
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so offsets are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int headerStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headerStart);
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(headerStart, headerEnd));
            if (name.find()) {
                parts.put(name.group(1), text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    private static String formValue(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    // What every service answers

    /**
     * @param lastUserMessage the text of the last user message
     * @param toolResult      the function result when it is the last message, else null
     * @param offered         the names of the functions the request offers
     */
    protected Answer answer(String lastUserMessage, String toolResult, Collection<String> offered) {
        if (toolResult != null) {
            return new Answer(toolResult, null, null);
        }
        for (Rule rule : rules) {
            if (lastUserMessage.contains(rule.trigger())) {
                if (rule.function() == null) {
                    return new Answer(rule.reply(), null, null);
                }
                if (offered.contains(rule.function())) {
                    return new Answer(null, rule.function(), rule.arguments());
                }
            }
        }
        return new Answer(lastUserMessage, null, null);
    }

    protected static int words(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /**
     * A unit vector of the given dimension from the text's hashed character trigrams.
     */
    protected static float[] embed(String text, int dimension) {
        float[] vector = new float[dimension];
        String padded = " " + text.toLowerCase(Locale.ROOT) + " ";
        for (int i = 0; i + 3 <= padded.length(); i++) {
            int hash = padded.substring(i, i + 3).hashCode();
            vector[Math.floorMod(hash, dimension)] += ((hash >>> 16) & 1) == 0 ? 1 : -1;
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < dimension; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    /**
     * The text of OpenAI message content: a string, or the text parts of a list.
     */
    private static String openAIText(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray()) {
            if ("text".equals(string(part.getAsJsonObject(), "type"))) {
                text.append(string(part.getAsJsonObject(), "text"));
            }
        }
        return text.toString();
    }

    protected static String string(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // Sending

    private static void openAIError(Call call, int status, String message) throws IOException {
        openAIError(call, status, null, message);
    }

    /**
     * @param code the error code (Azure names one, e.g. DeploymentNotFound), or null for none
     */
    private static void openAIError(Call call, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        if (code != null) {
            error.addProperty("code", code);
        }
        error.addProperty("message", message);
        // OpenAI sends type invalid_request_error with code invalid_api_key for a bad key, while
        // here the type carries invalid_api_key and no code is set.
        error.addProperty("type", status == 401 ? "invalid_api_key" : "invalid_request_error");
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(call, status, body);
    }

    protected static void sendJson(Call call, int status, JsonElement json) throws IOException {
        send(call.exchange(), status, "application/json", GSON.toJson(json));
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Starts a 200 answer whose body is written (and flushed) line by line.
     */
    protected static OutputStream openStream(Call call, String contentType) throws IOException {
        call.exchange().getResponseHeaders().set("Content-Type", contentType);
        call.exchange().sendResponseHeaders(200, 0);
        return call.exchange().getResponseBody();
    }

    protected static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // Anthropic: {getBaseUrl()}anthropic/v1/{messages|models}, x-api-key or Authorization: Bearer,
    // anthropic-version header. A models entry may read "id maxInputTokens maxTokens capability...".
    // The system prompt counts as cached input: cache creation the first time, cache read after.

    private final Set<String> anthropicSystemPrompts = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private void anthropic(Call call) throws IOException {
        String key = call.header("x-api-key");
        String authorization = call.header("Authorization");
        if (key != null ? !apiKey.equals(key) : !("Bearer " + apiKey).equals(authorization)) {
            anthropicError(call, 401, "authentication_error", key != null || authorization == null ? "invalid x-api-key" : "Invalid bearer token");
        } else if (call.header("anthropic-version") == null) {
            anthropicError(call, 400, "invalid_request_error", "anthropic-version: header is required");
        } else if (call.group(1).equals("models")) {
            anthropicModels(call);
        } else {
            anthropicMessages(call);
        }
    }

    private void anthropicModels(Call call) throws IOException {
        String limit = call.query("limit");
        // before_id is ignored here, though Anthropic uses it to page backwards.
        int start = models.stream().map(entry -> entry.split(" ")[0]).toList().indexOf(call.query("after_id")) + 1;
        int end = Math.min(models.size(), start + (limit == null ? 20 : Integer.parseInt(limit)));
        JsonArray data = new JsonArray();
        for (String entry : models.subList(start, end)) {
            String[] parts = entry.split(" ");
            JsonObject model = new JsonObject();
            model.addProperty("type", "model");
            model.addProperty("id", parts[0]);
            model.addProperty("display_name", parts[0]);
            model.addProperty("created_at", "2025-01-01T00:00:00Z");
            if (parts.length > 2) {
                model.addProperty("max_input_tokens", Integer.parseInt(parts[1]));
                model.addProperty("max_tokens", Integer.parseInt(parts[2]));
            }
            JsonObject capabilities = new JsonObject();
            for (int i = 3; i < parts.length; i++) {
                JsonObject supported = new JsonObject();
                supported.addProperty("supported", true);
                capabilities.add(parts[i], supported);
            }
            model.add("capabilities", capabilities);
            data.add(model);
        }
        JsonObject page = new JsonObject();
        page.add("data", data);
        page.addProperty("has_more", end < models.size());
        page.addProperty("first_id", data.isEmpty() ? null : string(data.get(0).getAsJsonObject(), "id"));
        page.addProperty("last_id", data.isEmpty() ? null : string(data.get(data.size() - 1).getAsJsonObject(), "id"));
        sendJson(call, 200, page);
    }

    private void anthropicMessages(Call call) throws IOException {
        JsonObject request = call.json();
        JsonArray messages = request.getAsJsonArray("messages");
        String error = messages == null || messages.isEmpty() ? "messages: at least one message is required"
            : !request.has("model") ? "model: Field required"
            : !request.has("max_tokens") ? "max_tokens: Field required"
            : request.has("temperature") && (request.get("temperature").getAsDouble() < 0 || request.get("temperature").getAsDouble() > 1)
                ? "temperature: range: 0..1"
            : null;
        String lastUser = "";
        String toolResult = null;
        int inputTokens = 0;
        Set<String> toolUses = Set.of();
        for (int i = 0; error == null && i < messages.size(); i++) {
            JsonObject message = messages.get(i).getAsJsonObject();
            String role = string(message, "role");
            JsonElement content = message.get("content");
            Set<String> uses = new HashSet<>();
            Set<String> results = new HashSet<>();
            toolResult = null;
            String text = content != null && content.isJsonPrimitive() ? content.getAsString() : "";
            for (JsonElement element : content != null && content.isJsonArray() ? content.getAsJsonArray() : new JsonArray()) {
                JsonObject block = element.getAsJsonObject();
                switch (String.valueOf(string(block, "type"))) {
                    case "text" -> text += string(block, "text");
                    case "tool_use" -> {
                        uses.add(string(block, "id"));
                        inputTokens += words(GSON.toJson(block.get("input")));
                    }
                    case "tool_result" -> {
                        results.add(string(block, "tool_use_id"));
                        toolResult = anthropicText(block.get("content"));
                    }
                    default -> {
                        // images are not read
                    }
                }
            }
            if (!"user".equals(role) && !"assistant".equals(role)) {
                error = "messages." + i + ".role: Input should be 'user' or 'assistant'";
            } else if (!results.containsAll(toolUses) || !toolUses.containsAll(results)) {
                error = "messages." + i + ": each `tool_result` block must have a corresponding `tool_use` block with the same id in the previous message, and each `tool_use` its `tool_result`";
            } else if (uses.stream().anyMatch(id -> id == null || !id.matches("[a-zA-Z0-9_-]+"))) {
                error = "messages." + i + ".content: tool_use id must match ^[a-zA-Z0-9_-]+$";
            }
            inputTokens += words(text) + words(toolResult);
            if ("user".equals(role) && !text.isEmpty()) {
                lastUser = text;
            }
            toolUses = uses;
        }
        if (error != null) {
            anthropicError(call, 400, "invalid_request_error", error);
            return;
        }
        Set<String> offered = new HashSet<>();
        for (JsonElement tool : request.has("tools") ? request.getAsJsonArray("tools") : new JsonArray()) {
            offered.add(string(tool.getAsJsonObject(), "name"));
        }
        Answer answer = answer(lastUser, toolResult, offered);
        String system = anthropicText(request.get("system"));
        // Any non-empty system prompt counts as cached from its second use, and the set never
        // expires, while Anthropic caches only up to a cache_control breakpoint, above a minimum
        // length, for five minutes by default.
        boolean cached = !system.isEmpty() && !anthropicSystemPrompts.add(system);
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", inputTokens);
        usage.addProperty("cache_creation_input_tokens", cached ? 0 : words(system));
        usage.addProperty("cache_read_input_tokens", cached ? words(system) : 0);
        usage.addProperty("output_tokens", words(answer.output()));
        JsonObject block = new JsonObject();
        block.addProperty("type", answer.isCall() ? "tool_use" : "text");
        if (answer.isCall()) {
            block.addProperty("id", "toolu_stand_in_" + callIds.incrementAndGet());
            block.addProperty("name", answer.function());
            block.add("input", JsonParser.parseString(answer.arguments()));
        } else {
            block.addProperty("text", answer.text());
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", "msg_stand_in_" + callIds.incrementAndGet());
        message.addProperty("type", "message");
        message.addProperty("role", "assistant");
        message.addProperty("model", string(request, "model"));
        message.add("content", new JsonArray());
        // max_tokens is never applied, so stop_reason is never max_tokens here, while Anthropic
        // gives max_tokens when the limit cuts the answer short.
        message.addProperty("stop_reason", answer.isCall() ? "tool_use" : "end_turn");
        message.add("usage", usage);
        if (!request.has("stream") || !request.get("stream").getAsBoolean()) {
            message.getAsJsonArray("content").add(block);
            sendJson(call, 200, message);
            return;
        }
        try (OutputStream out = openStream(call, "text/event-stream")) {
            JsonObject started = message.deepCopy();
            started.add("stop_reason", null);
            started.getAsJsonObject("usage").addProperty("output_tokens", 0);
            anthropicEvent(out, "message_start", member("message", started));
            JsonObject startBlock = block.deepCopy();
            List<JsonObject> deltas = new java.util.ArrayList<>();
            if (answer.isCall()) {
                startBlock.add("input", new JsonObject());
                String arguments = answer.arguments();
                for (String piece : List.of(arguments.substring(0, arguments.length() / 2), arguments.substring(arguments.length() / 2))) {
                    JsonObject delta = new JsonObject();
                    delta.addProperty("type", "input_json_delta");
                    delta.addProperty("partial_json", piece);
                    deltas.add(delta);
                }
            } else {
                startBlock.addProperty("text", "");
                for (String piece : answer.text().split("(?<=\\s)")) {
                    JsonObject delta = new JsonObject();
                    delta.addProperty("type", "text_delta");
                    delta.addProperty("text", piece);
                    deltas.add(delta);
                }
            }
            anthropicEvent(out, "content_block_start", member("content_block", startBlock));
            anthropicEvent(out, "ping", new JsonObject());
            for (JsonObject delta : deltas) {
                anthropicEvent(out, "content_block_delta", member("delta", delta));
            }
            anthropicEvent(out, "content_block_stop", new JsonObject());
            JsonObject stop = new JsonObject();
            stop.addProperty("stop_reason", message.get("stop_reason").getAsString());
            stop.add("stop_sequence", null);
            JsonObject outputUsage = new JsonObject();
            outputUsage.addProperty("output_tokens", words(answer.output()));
            JsonObject messageDelta = member("delta", stop);
            messageDelta.add("usage", outputUsage);
            anthropicEvent(out, "message_delta", messageDelta);
            anthropicEvent(out, "message_stop", new JsonObject());
        }
    }

    /**
     * Writes one SSE event: its name, and the data with its type (and index 0 for content block
     * events) added.
     */
    private static void anthropicEvent(OutputStream out, String type, JsonObject data) throws IOException {
        data.addProperty("type", type);
        if (type.startsWith("content_block")) {
            data.addProperty("index", 0);
        }
        writeLine(out, "event: " + type + "\ndata: " + GSON.toJson(data) + "\n");
    }

    private static JsonObject member(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    /**
     * The text of Anthropic content or system: a string, or the text blocks of a list.
     */
    private static String anthropicText(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement block : content.getAsJsonArray()) {
            if ("text".equals(string(block.getAsJsonObject(), "type"))) {
                text.append(string(block.getAsJsonObject(), "text"));
            }
        }
        return text.toString();
    }

    private static void anthropicError(Call call, int status, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.addProperty("type", "error");
        body.add("error", error);
        sendJson(call, status, body);
    }

    // Ollama: /api/chat (NDJSON chunks unless "stream" is false), /api/tags; it needs no key, but a
    // bearer token that is sent must be the key

    private void ollama(Call call) throws IOException {
        String authorization = call.header("Authorization");
        // Ollama itself ignores the Authorization header.
        if (authorization != null && !("Bearer " + apiKey).equals(authorization)) {
            ollamaError(call, 401, "unauthorized");
            return;
        }
        try {
            if (call.group(1).equals("tags")) {
                JsonArray list = new JsonArray();
                for (String model : models) {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", model);
                    item.addProperty("model", model);
                    item.addProperty("modified_at", java.time.OffsetDateTime.now().toString());
                    list.add(item);
                }
                JsonObject result = new JsonObject();
                result.add("models", list);
                sendJson(call, 200, result);
            } else {
                ollamaChat(call, call.json());
            }
        } catch (RuntimeException e) {
            ollamaError(call, 400, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Checks what Ollama checks (a pulled model, known roles, base64 images) and, as a stand-in
     * rule, that a tool message names a function an earlier assistant message called.
     */
    private void ollamaChat(Call call, JsonObject request) throws IOException {
        String model = string(request, "model");
        // The name must match exactly here, while Ollama also finds a model named without its tag,
        // e.g. llama3 for llama3:latest.
        if (!models.contains(model)) {
            ollamaError(call, 404, "model \"" + model + "\" not found, try pulling it first");
            return;
        }
        String lastUser = "";
        String toolResult = null;
        int promptTokens = 0;
        Set<String> called = new HashSet<>();
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            String role = string(message, "role");
            String content = string(message, "content");
            promptTokens += words(content);
            toolResult = null;
            switch (role == null ? "" : role) {
                case "system" -> { }
                case "user" -> lastUser = content == null ? "" : content;
                case "assistant" -> {
                    for (JsonElement toolCall : message.has("tool_calls") ? message.getAsJsonArray("tool_calls") : new JsonArray()) {
                        called.add(string(toolCall.getAsJsonObject().getAsJsonObject("function"), "name"));
                    }
                }
                case "tool" -> {
                    if (!called.contains(string(message, "tool_name"))) {
                        ollamaError(call, 400, "tool message names no earlier tool call: " + string(message, "tool_name"));
                        return;
                    }
                    toolResult = content;
                }
                default -> {
                    ollamaError(call, 400, "invalid role: " + role);
                    return;
                }
            }
            for (JsonElement image : message.has("images") ? message.getAsJsonArray("images") : new JsonArray()) {
                try {
                    java.util.Base64.getDecoder().decode(image.getAsString());
                } catch (IllegalArgumentException e) {
                    ollamaError(call, 400, "illegal base64 data in images: " + e.getMessage());
                    return;
                }
            }
        }
        Set<String> offered = new HashSet<>();
        for (JsonElement tool : request.has("tools") ? request.getAsJsonArray("tools") : new JsonArray()) {
            offered.add(string(tool.getAsJsonObject().getAsJsonObject("function"), "name"));
        }
        Answer answer = answer(lastUser, toolResult, offered);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", answer.isCall() ? "" : answer.text());
        if (answer.isCall()) {
            JsonObject function = new JsonObject();
            function.addProperty("name", answer.function());
            function.add("arguments", JsonParser.parseString(answer.arguments()));
            JsonObject toolCall = new JsonObject();
            toolCall.add("function", function);
            JsonArray toolCalls = new JsonArray();
            toolCalls.add(toolCall);
            message.add("tool_calls", toolCalls);
        }
        JsonObject last = ollamaChunk(model, message, true);
        last.addProperty("done_reason", "stop");
        last.addProperty("prompt_eval_count", promptTokens);
        last.addProperty("eval_count", words(answer.output()));
        // Ollama streams unless the request says "stream": false
        if (request.has("stream") && !request.get("stream").getAsBoolean()) {
            sendJson(call, 200, last);
            return;
        }
        try (OutputStream out = openStream(call, "application/x-ndjson")) {
            if (answer.isCall()) {
                writeLine(out, GSON.toJson(ollamaChunk(model, message.deepCopy(), false)));
            } else {
                for (String piece : answer.text().split("(?<=\\s)")) {
                    JsonObject delta = new JsonObject();
                    delta.addProperty("role", "assistant");
                    delta.addProperty("content", piece);
                    writeLine(out, GSON.toJson(ollamaChunk(model, delta, false)));
                }
            }
            // The last chunk carries the counts and an empty message
            message.remove("tool_calls");
            message.addProperty("content", "");
            writeLine(out, GSON.toJson(last));
        }
    }

    private static JsonObject ollamaChunk(String model, JsonObject message, boolean done) {
        JsonObject chunk = new JsonObject();
        chunk.addProperty("model", model);
        chunk.addProperty("created_at", java.time.OffsetDateTime.now().toString());
        chunk.add("message", message);
        chunk.addProperty("done", done);
        return chunk;
    }

    private static void ollamaError(Call call, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(call, status, error);
    }

    // Gemini: /v1beta/models[/{model}[:generateContent|:streamGenerateContent]], key in x-goog-api-key or ?key=

    private void gemini(Call call) throws IOException {
        String key = call.header("x-goog-api-key") != null ? call.header("x-goog-api-key") : call.query("key");
        // A wrong key gives 401 UNAUTHENTICATED here, while Gemini answers an invalid API key with
        // 400 INVALID_ARGUMENT.
        if (!apiKey.equals(key)) {
            geminiError(call, 401, "UNAUTHENTICATED", "API key not valid. Please pass a valid API key.");
            return;
        }
        String model = call.group(1);
        if (model == null) {
            JsonArray list = new JsonArray();
            // Every model is listed in one page, while Gemini pages the list with pageSize and
            // pageToken.
            models.forEach(name -> list.add(geminiModel(name)));
            JsonObject result = new JsonObject();
            result.add("models", list);
            sendJson(call, 200, result);
        } else if (!models.contains(model)) {
            geminiError(call, 404, "NOT_FOUND", "models/" + model + " is not found for API version v1beta, or is not supported for generateContent.");
        } else if (call.group(2) == null) {
            sendJson(call, 200, geminiModel(model));
        } else {
            geminiGenerate(call, model, call.group(2).equals("streamGenerateContent"));
        }
    }

    private static JsonObject geminiModel(String name) {
        JsonObject model = new JsonObject();
        model.addProperty("name", "models/" + name);
        model.addProperty("displayName", name);
        // Every model reports the same limits here, while Gemini reports each model's own.
        model.addProperty("inputTokenLimit", 1048576);
        model.addProperty("outputTokenLimit", 65536);
        model.add("supportedGenerationMethods", GSON.toJsonTree(List.of("generateContent", "countTokens")));
        model.addProperty("temperature", 1.0);
        model.addProperty("maxTemperature", 2.0);
        return model;
    }

    /**
     * Answers the last user turn (a turn without a role is the user's); a user turn of function responses must answer the calls of the
     * model turn before it, one by one. Audio inline data is answered with a transcription.
     */
    private void geminiGenerate(Call call, String model, boolean stream) throws IOException {
        JsonObject request = call.json();
        JsonArray contents = request.getAsJsonArray("contents");
        if (contents == null || contents.isEmpty()) {
            geminiError(call, 400, "INVALID_ARGUMENT", "* GenerateContentRequest.contents: contents is not specified");
            return;
        }
        Set<String> offered = new HashSet<>();
        for (JsonElement tool : request.has("tools") ? request.getAsJsonArray("tools") : new JsonArray()) {
            for (JsonElement declaration : tool.getAsJsonObject().getAsJsonArray("functionDeclarations")) {
                JsonObject parameters = declaration.getAsJsonObject().getAsJsonObject("parameters");
                if (parameters != null && (!parameters.has("properties") || parameters.getAsJsonObject("properties").isEmpty())) {
                    geminiError(call, 400, "INVALID_ARGUMENT", "* GenerateContentRequest.tools[0].function_declarations.parameters.properties: should be non-empty for OBJECT type");
                    return;
                }
                offered.add(string(declaration.getAsJsonObject(), "name"));
            }
        }
        int promptTokens = 0;
        for (JsonElement part : request.has("systemInstruction") ? request.getAsJsonObject("systemInstruction").getAsJsonArray("parts") : new JsonArray()) {
            promptTokens += words(string(part.getAsJsonObject(), "text"));
        }
        String lastUser = "";
        String audioAnswer = null;
        List<String> calls = List.of();
        List<String> responses = List.of();
        List<String> outputs = List.of();
        for (JsonElement content : contents) {
            StringBuilder text = new StringBuilder();
            byte[] audio = null;
            List<String> turnCalls = new java.util.ArrayList<>();
            responses = new java.util.ArrayList<>();
            outputs = new java.util.ArrayList<>();
            for (JsonElement element : content.getAsJsonObject().getAsJsonArray("parts")) {
                JsonObject part = element.getAsJsonObject();
                JsonObject data = part.has("inline_data") ? part.getAsJsonObject("inline_data") : part.getAsJsonObject("inlineData");
                String mimeType = data == null ? null : data.has("mime_type") ? string(data, "mime_type") : string(data, "mimeType");
                if (part.has("text")) {
                    text.append(string(part, "text"));
                } else if (mimeType != null && mimeType.startsWith("audio/")) {
                    audio = java.util.Base64.getDecoder().decode(string(data, "data"));
                } else if (part.has("functionCall")) {
                    turnCalls.add(string(part.getAsJsonObject("functionCall"), "name"));
                } else if (part.has("functionResponse")) {
                    JsonObject response = part.getAsJsonObject("functionResponse");
                    responses.add(string(response, "name"));
                    JsonObject result = response.getAsJsonObject("response");
                    outputs.add(result.has("output") ? string(result, "output") : result.toString());
                }
            }
            promptTokens += words(text.toString());
            if (!responses.isEmpty() && !responses.equals(calls)) {
                geminiError(call, 400, "INVALID_ARGUMENT", "Please ensure that the number of function response parts is equal to the number of function call parts of the function call turn.");
                return;
            }
            calls = turnCalls;
            if (!"model".equals(string(content.getAsJsonObject(), "role")) && responses.isEmpty()) {
                lastUser = text.toString();
                audioAnswer = null;
                if (audio != null) {
                    // Only audio that javax.sound reads by default (WAV, AIFF, AU) is accepted,
                    // while Gemini also takes formats such as MP3 and FLAC.
                    try (AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(audio))) {
                        audioAnswer = String.format(Locale.ROOT, "%.1f seconds of audio transcribed by %s. Prompt: %s",
                            wav.getFrameLength() / wav.getFormat().getFrameRate(), model, lastUser);
                    } catch (Exception e) {
                        geminiError(call, 400, "INVALID_ARGUMENT", "Unsupported audio data: " + e.getMessage());
                        return;
                    }
                }
            }
        }
        Answer answer = audioAnswer != null ? new Answer(audioAnswer, null, null)
            : answer(lastUser, outputs.isEmpty() ? null : String.join("\n", outputs), offered);
        String responseId = "gemini-response-" + callIds.incrementAndGet();
        List<JsonObject> parts = new java.util.ArrayList<>();
        if (answer.isCall()) {
            JsonObject functionCall = new JsonObject();
            functionCall.addProperty("name", answer.function());
            functionCall.add("args", JsonParser.parseString(answer.arguments()));
            JsonObject part = new JsonObject();
            part.add("functionCall", functionCall);
            part.addProperty("thoughtSignature", java.util.Base64.getEncoder().encodeToString((responseId + "/0").getBytes(StandardCharsets.UTF_8)));
            parts.add(part);
        } else {
            for (String piece : stream ? answer.text().split("(?<=\\s)") : new String[] {answer.text()}) {
                JsonObject part = new JsonObject();
                part.addProperty("text", piece);
                parts.add(part);
            }
        }
        JsonObject usage = new JsonObject();
        usage.addProperty("promptTokenCount", promptTokens);
        usage.addProperty("candidatesTokenCount", words(answer.output()));
        usage.addProperty("totalTokenCount", promptTokens + words(answer.output()));
        if (!stream) {
            sendJson(call, 200, geminiResponse(parts, usage, model, responseId));
            return;
        }
        // One chunk per part, the last with the finish reason and the usage; SSE with alt=sse, else a JSON array
        boolean sse = "sse".equals(call.query("alt"));
        try (OutputStream out = openStream(call, sse ? "text/event-stream" : "application/json")) {
            for (int i = 0; i < parts.size(); i++) {
                JsonObject chunk = geminiResponse(List.of(parts.get(i)), i == parts.size() - 1 ? usage : null, model, responseId);
                writeLine(out, sse ? "data: " + GSON.toJson(chunk) + "\r\n\r" : (i == 0 ? "[" : ",") + GSON.toJson(chunk));
            }
            if (!sse) {
                writeLine(out, "]");
            }
        }
    }

    /**
     * @param usage the usage, which also marks the last chunk, or null
     */
    private static JsonObject geminiResponse(List<JsonObject> parts, JsonObject usage, String model, String responseId) {
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        content.add("parts", GSON.toJsonTree(parts));
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        if (usage != null) {
            candidate.addProperty("finishReason", "STOP");
        }
        candidate.addProperty("index", 0);
        JsonObject result = new JsonObject();
        result.add("candidates", GSON.toJsonTree(List.of(candidate)));
        if (usage != null) {
            result.add("usageMetadata", usage);
        }
        result.addProperty("modelVersion", model);
        result.addProperty("responseId", responseId);
        return result;
    }

    private static void geminiError(Call call, int status, String statusName, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.addProperty("status", statusName);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(call, status, body);
    }
}
