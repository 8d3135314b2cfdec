package com.renritor.model.ai.engine.gemini;

import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AIEngineAudio;
import com.renritor.model.ai.audio.AITranscriptResult;
import com.renritor.model.ai.engine.gemini.dto.GeminiCandidate;
import com.renritor.model.ai.engine.gemini.dto.GeminiContent;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateRequest;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerateResponse;
import com.renritor.model.ai.engine.gemini.dto.GeminiGenerationConfig;
import com.renritor.model.ai.engine.gemini.dto.GeminiModel;
import com.renritor.model.ai.engine.gemini.dto.GeminiPart;
import com.renritor.model.ai.engine.gemini.dto.GeminiSystemInstruction;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Completion engine for the Gemini API. The HTTP client is created lazily and shared by all
 * requests until close() disposes it.
 */
public class GeminiCompletionEngine extends BaseCompletionEngine<GeminiProperties> implements AIEngineAudio {

    private static final String CATALOG_PROVIDER_ID = "google";
    private static final String MODEL_RESOURCE_PREFIX = "models/";

    /**
     * The timeout is read only when the client is first created, so later timeout changes do not
     * reach an existing client until it is disposed and recreated.
     */
    private final DisposableLazyValue<GeminiClient, DBException> client = new DisposableLazyValue<>() {
        @Override
        protected void onDispose(GeminiClient disposedValue) {
            disposedValue.close();
        }

        @Override
        protected GeminiClient initialize() {
            GeminiClient client = createClient();
            client.setTimeout(properties.getTimeout());
            return client;
        }
    };

    public GeminiCompletionEngine(GeminiProperties properties) {
        super(properties);
    }

    @Override
    protected String getCatalogProviderId() {
        return CATALOG_PROVIDER_ID;
    }

    protected GeminiClient createClient() {
        return new GeminiClient(properties.getEffectiveBaseUrl());
    }

    public GeminiModel getCurrentModelInfo(DBRProgressMonitor monitor) throws DBException {
        String currentModelName = properties.getEffectiveModel();
        if (currentModelName == null) {
            throw new DBException("Model is not specified");
        }
        return client.getInstance().getModelInformation(currentModelName, monitor, apiKey());
    }

    @Override
    public List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException {
        return mapModels(
            monitor,
            client.getInstance().loadModels(monitor, apiKey()),
            GeminiModel::name,
            GeminiModel::toAIModel
        );
    }

    @Override
    public AIEngineResponse requestCompletion(DBRProgressMonitor monitor, AIEngineRequest request) throws DBException {
        validateImages(request);

        // Only the leading run of SYSTEM messages becomes the system instruction. A SYSTEM message
        // after the first non-system one stays in the conversation and is sent with the "user"
        // role.
        List<AIMessage> instructions = request
            .getMessages()
            .stream()
            .takeWhile(it -> it.getRole() == AIMessageType.SYSTEM)
            .toList();
        List<AIMessage> messages = request
            .getMessages()
            .stream()
            .dropWhile(it -> it.getRole() == AIMessageType.SYSTEM)
            .toList();
        // The model information is fetched on every request so the catalog features of the current
        // model decide the generation config.
        GeminiModel modelInfo = getCurrentModelInfo(monitor);
        GeminiGenerationConfig generationConfig = createGenerationConfig(modelInfo);

        GeminiGenerateRequest.Builder requestBuilder = GeminiGenerateRequest
            .builder()
            .contents(fromMessages(messages))
            .systemInstruction(fromSystemInstructions(instructions))
            .generationConfig(generationConfig);

        if (!CommonUtils.isEmpty(request.getFunctions())) {
            requestBuilder.functions(request.getFunctions());
        }

        GeminiGenerateRequest generateRequest = requestBuilder.build();

        GeminiGenerateResponse geminiResponse = client.getInstance().generateContent(
            monitor,
            apiKey(),
            generateRequest,
            modelInfo.name()
        );

        // Only the first part of each candidate is read. A candidate without content (a blocked
        // answer) gives none.
        List<GeminiCandidate.ContentPart> choices = geminiResponse
            .candidates()
            .stream()
            .filter(it -> it.content() != null && !CommonUtils.isEmpty(it.content().parts()))
            .map(it -> it.content().parts().getFirst())
            .toList();
        if (choices.isEmpty()) {
            String reason = geminiResponse.candidates().isEmpty() ? null : geminiResponse.candidates().getFirst().finishReason();
            throw new DBException("Gemini returned no content" + (reason == null ? "" : " (finish reason " + reason + ")"));
        }

        AIUsage usage = new AIUsage(
            geminiResponse.usageMetadata().promptTokenCount(),
            geminiResponse.usageMetadata().cachedContentTokenCount(),
            geminiResponse.usageMetadata().candidatesTokenCount(),
            geminiResponse.usageMetadata().thoughtsTokenCount()
        );
        // A function call in the first candidate takes precedence over any text.
        if (choices.getFirst().functionCall() != null) {
            return new AIEngineResponse(choices.getFirst().toAIFunctionCall(), usage);
        }

        return new AIEngineResponse(
            AIMessageType.ASSISTANT,
            Collections.singletonList(choices.stream().map(GeminiCandidate.ContentPart::text).findFirst().get()),
            usage
        );
    }

    /**
     * Builds the request exactly as requestCompletion does. Response handling is left to the
     * client and the listener.
     */
    @Override
    public void requestCompletionStream(
        DBRProgressMonitor monitor,
        AIEngineRequest request,
        AIEngineResponseConsumer listener
    ) throws DBException {
        validateImages(request);

        List<AIMessage> instructions = request
            .getMessages()
            .stream()
            .takeWhile(it -> it.getRole() == AIMessageType.SYSTEM)
            .toList();
        List<AIMessage> messages = request
            .getMessages()
            .stream()
            .dropWhile(it -> it.getRole() == AIMessageType.SYSTEM)
            .toList();
        GeminiModel modelInfo = getCurrentModelInfo(monitor);
        GeminiGenerationConfig generationConfig = createGenerationConfig(modelInfo);

        GeminiGenerateRequest.Builder requestBuilder = GeminiGenerateRequest
            .builder()
            .contents(fromMessages(messages))
            .systemInstruction(fromSystemInstructions(instructions))
            .generationConfig(generationConfig);

        if (!CommonUtils.isEmpty(request.getFunctions())) {
            requestBuilder.functions(request.getFunctions());
        }

        GeminiGenerateRequest generateRequest = requestBuilder.build();

        client.getInstance().generateStreamContent(monitor, apiKey(), generateRequest, modelInfo.name(), listener);
    }

    @Override
    public int getContextWindowSize(DBRProgressMonitor monitor) throws DBException {
        // Called only for its effect on the cached catalog that enrichModel reads below.
        getModelCatalog(monitor);
        Integer contextSize = enrichModel(getCurrentModelInfo(monitor)).contextWindowSize();
        // A missing or non-positive size is an error. The message names the configured model, not
        // the effective one.
        if (contextSize == null || contextSize <= 0) {
            throw new DBException("Context window size is not set for the model: " + properties.getModel());
        }
        return contextSize;
    }

    private AIModel enrichModel(GeminiModel modelInfo) {
        return modelInfo.toAIModel(findCatalogEntry(getCachedModelCatalog(), modelInfo.name()));
    }

    @Override
    protected AIModelCatalogEntry findCatalogEntry(
        Map<String, AIModelCatalogEntry> catalog,
        String modelName
    ) {
        // API model names carry the resource prefix, but catalog entries are keyed by bare IDs.
        // For example, "models/abc" is looked up as "abc".
        String modelId = modelName != null && modelName.startsWith(MODEL_RESOURCE_PREFIX)
            ? modelName.substring(MODEL_RESOURCE_PREFIX.length())
            : modelName;
        return super.findCatalogEntry(catalog, modelId);
    }

    /**
     * Temperature is omitted when the catalog marks the model as not accepting it. topP is always
     * 0.1.
     */
    private GeminiGenerationConfig createGenerationConfig(GeminiModel modelInfo) {
        AIModel model = enrichModel(modelInfo);
        return GeminiGenerationConfig
            .builder()
            .optionalTemperature(model.features().contains(AIModelFeature.TEMPERATURE_UNSUPPORTED)
                ? null
                : properties.getRequestTemperature())
            .topP(0.1)
            .build();
    }

    @Override
    public void close() throws DBException {
        client.dispose();
    }

    /**
     * Runs before any network call and scans every message, including system ones. One GIF
     * anywhere fails the whole request.
     */
    private static void validateImages(AIEngineRequest request) throws DBException {
        for (AIMessage message : request.getMessages()) {
            for (AIImageAttachment image : message.getImages()) {
                if ("image/gif".equals(image.mediaType())) {
                    throw new DBException("Image '" + image.name() + "' is a GIF, which Gemini does not support. Convert it to PNG, JPEG or WebP, or remove the message containing it from the conversation.");
                }
            }
        }
    }

    /**
     * FUNCTION maps to "model" as well. Roles not listed here map to null.
     */
    private static String mapRole(AIMessageType role) {
        return switch (role) {
            case AIMessageType.ASSISTANT, AIMessageType.FUNCTION -> "model";
            case AIMessageType.SYSTEM, AIMessageType.USER -> "user";
            default -> null;
        };
    }

    /**
     * Converts messages to Gemini contents. Each plain message gives one content. A text part is
     * added when there is text or no image, so a message with neither still sends one empty text
     * part.
     */
    static List<GeminiContent> fromMessages(List<AIMessage> messages) {
        // Function calls that came from the same response are sent back together
        Map<String, List<AIMessage>> responseGroups = messages.stream()
            .filter(it -> it.getFunctionCall() != null
                && messageMetadata(it.getFunctionCall(), "geminiResponseId") != null)
            .collect(Collectors.groupingBy(
                it -> messageMetadata(it.getFunctionCall(), "geminiResponseId")));
        List<GeminiContent> contents = new ArrayList<>();
        for (AIMessage message : messages) {
            AIFunctionCall functionCall = message.getFunctionCall();
            if (functionCall == null) {
                List<GeminiPart> parts = new ArrayList<>();
                if (!message.getContent().isEmpty() || message.getImages().isEmpty()) {
                    parts.add(GeminiPart.text(message.getContent()));
                }
                message.getImages().stream().map(GeminiPart::image).forEach(parts::add);
                contents.add(new GeminiContent(mapRole(message.getRole()), parts));
                continue;
            }

            // Calls sharing a response ID are emitted together at the position of the first one.
            // The group is removed from the map, so later members are skipped via the continue
            // below.
            String responseId = messageMetadata(functionCall, "geminiResponseId");
            List<AIMessage> group = List.of(message);
            if (responseId != null) {
                group = responseGroups.remove(responseId);
                if (group == null) {
                    continue;
                }
                // Restores the order in which the calls appeared in the original response.
                group.sort(Comparator.comparingInt(
                    it -> CommonUtils.toInt(messageMetadata(
                        it.getFunctionCall(),
                        "geminiFunctionCallIndex"))));
            }

            List<GeminiPart> calls = new ArrayList<>();
            List<GeminiPart> results = new ArrayList<>();
            for (AIMessage result : group) {
                AIFunctionCall call = result.getFunctionCall();
                calls.add(GeminiPart.functionCall(
                    call.getFunctionName(),
                    call.getArguments(),
                    messageMetadata(call, "thoughtSignature")));
                results.add(GeminiPart.functionResponse(call.getFunctionName(), result.getContent()));
            }
            // The model turn with all calls must come before the user turn with their responses,
            // with both lists in the same order.
            contents.add(new GeminiContent("model", calls));
            contents.add(new GeminiContent("user", results));
        }
        return contents;
    }

    private static String messageMetadata(AIFunctionCall functionCall, String key) {
        Map<String, String> metadata = functionCall.getMessageMetadata();
        return metadata == null ? null : metadata.get(key);
    }

    /**
     * Returns null, not an empty instruction, when there are no leading system messages.
     */
    private static GeminiSystemInstruction fromSystemInstructions(List<AIMessage> systemInstructions) {
        if (systemInstructions.isEmpty()) {
            return null;
        }
        return new GeminiSystemInstruction(
            systemInstructions.stream()
                .map(message -> GeminiPart.text(message.getContent()))
                .collect(Collectors.toList())
        );
    }

    /**
     * A null token fails here. An empty token is passed on. The key is form-URL-encoded, so a
     * space becomes "+".
     */
    private String apiKey() throws DBException {
        String token = properties.getEffectiveToken();
        if (token == null) {
            throw new DBException("Token not specified");
        }
        return URLEncoder.encode(token, StandardCharsets.UTF_8);
    }

    public GeminiClient getClient() throws DBException {
        return client.getInstance();
    }

    /**
     * Transcribes through {@link GeminiAITranscriber} on this engine's client.
     */
    @Override
    public AITranscriptResult createSpeechTranscription(AIAudioStream file) throws DBException {
        try {
            return new GeminiAITranscriber<>(getClient(), properties).transcribe(file).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Transcription interrupted", e);
        } catch (ExecutionException e) {
            // The service's error answer or the transport failure, without the future's wrappers
            Throwable cause = e.getCause();
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new DBException("Transcription failed: " + cause.getMessage(), cause);
        }
    }
}
