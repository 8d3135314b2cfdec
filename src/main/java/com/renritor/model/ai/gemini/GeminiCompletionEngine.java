package com.renritor.model.ai.gemini;

import com.renritor.model.ai.gemini.dto.GeminiContent;
import com.renritor.model.ai.gemini.dto.GeminiGenerateRequest;
import com.renritor.model.ai.gemini.dto.GeminiGenerationConfig;
import com.renritor.model.ai.gemini.dto.GeminiStreamChunk;
import com.renritor.model.ai.gemini.dto.GeminiSystemInstruction;
import com.renritor.model.ai.gemini.dto.GeminiTextPart;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AISettingsRegistry;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAIChatRole;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionChoice;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionChunk;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionRequest;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionResponse;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Completion engine for Gemini. Its client is built lazily and dropped on each settings change.
 */
public class GeminiCompletionEngine implements DAICompletionEngine {
    private static final Log log = Log.getLog(GeminiCompletionEngine.class);

    /**
     * Built on the first evaluate() and closed on dispose(), so the next evaluate() builds a new
     * client.
     */
    private final DisposableLazyValue<GeminiClient, DBException> client = new DisposableLazyValue<>() {
        @Override
        protected void onDispose(GeminiClient value) {
            value.close();
        }

        @Override
        protected GeminiClient initialize() {
            return new GeminiClient();
        }
    };

    @Override
    public int getMaxContextSize(@NotNull DBRProgressMonitor monitor) {
        return GeminiSettings.INSTANCE.maxTokens();
    }

    @Override
    public DAICompletionResponse requestCompletion(@NotNull DBRProgressMonitor monitor, @NotNull DAICompletionRequest request) throws DBException {
        // Only the leading run of SYSTEM messages becomes the system instruction. A SYSTEM message
        // after any other role stays in the history with the role "system".
        List<DAIChatMessage> systemMessages = request.messages().stream()
            .takeWhile(it -> it.role() == DAIChatRole.SYSTEM)
            .toList();
        // dropWhile is the exact complement of takeWhile, so each message lands in one list, in
        // its order.
        List<DAIChatMessage> history = request.messages().stream()
            .dropWhile(it -> it.role() == DAIChatRole.SYSTEM)
            .toList();

        // Generation stops at the first "#" or ";".
        GeminiGenerationConfig generationConfig = GeminiGenerationConfig.builder()
            .temperature(0.5)
            .topP(0.1)
            .stopSequences(List.of("#", ";"))
            .build();

        GeminiGenerateRequest generateRequest = GeminiGenerateRequest.builder()
            .contents(fromMessages(history))
            .systemInstruction(fromSystemInstructions(systemMessages))
            .generationConfig(generationConfig)
            .build();

        // Only the first part of each candidate's content is kept; any further parts are dropped.
        List<DAICompletionChoice> choices = client.evaluate()
            .generateContent(monitor, apiKey(), generateRequest)
            .candidates()
            .stream()
            .map(it -> new DAICompletionChoice(it.content().parts().get(0).text(), null))
            .toList();

        return new DAICompletionResponse(choices);
    }

    @Override
    public Flow.Publisher<DAICompletionChunk> requestCompletionStream(@NotNull DBRProgressMonitor monitor, @NotNull DAICompletionRequest request) throws DBException {
        // Same system/history split and generation settings as requestCompletion.
        List<DAIChatMessage> systemMessages = request.messages().stream()
            .takeWhile(it -> it.role() == DAIChatRole.SYSTEM)
            .toList();
        List<DAIChatMessage> history = request.messages().stream()
            .dropWhile(it -> it.role() == DAIChatRole.SYSTEM)
            .toList();

        GeminiGenerationConfig generationConfig = GeminiGenerationConfig.builder()
            .temperature(0.5)
            .topP(0.1)
            .stopSequences(List.of("#", ";"))
            .build();

        GeminiGenerateRequest generateRequest = GeminiGenerateRequest.builder()
            .contents(fromMessages(history))
            .systemInstruction(fromSystemInstructions(systemMessages))
            .generationConfig(generationConfig)
            .build();

        SubmissionPublisher<GeminiStreamChunk> chunkSubmissionPublisher = client.evaluate()
            .generateStreamContent(monitor, apiKey(), generateRequest);

        // Each subscriber gets its own adapter on the same upstream publisher. The subscription is
        // passed through unchanged, so demand and cancellation go straight upstream.
        return subscriber -> {
            chunkSubmissionPublisher.subscribe(new Flow.Subscriber<GeminiStreamChunk>() {
                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    subscriber.onSubscribe(subscription);
                }

                @Override
                public void onNext(GeminiStreamChunk item) {
                    // Each upstream chunk becomes exactly one DAICompletionChunk, holding the
                    // first part's text of every candidate.
                    List<DAICompletionChoice> choices = item.candidates().stream()
                        .map(it -> new DAICompletionChoice(it.content().parts().get(0).text(), null))
                        .toList();
                    subscriber.onNext(
                        new DAICompletionChunk(choices)
                    );
                }

                @Override
                public void onError(Throwable throwable) {
                    subscriber.onError(throwable);
                }

                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }
            });
        };
    }

    @Override
    public boolean hasValidConfiguration() {
        return GeminiSettings.INSTANCE.isValidConfiguration();
    }

    @Override
    public boolean isLoggingEnabled() {
        return GeminiSettings.INSTANCE.isLoggingEnabled();
    }

    /**
     * Gemini calls the assistant role "model". The switch has no default, so a new DAIChatRole
     * constant breaks compilation until mapped here.
     */
    private static String mapRole(DAIChatRole role) {
        return switch (role) {
            case SYSTEM -> "system";
            case USER -> "user";
            case ASSISTANT -> "model";
        };
    }

    /**
     * Drops the client so the next request builds one with the new settings. A close failure is
     * logged, not thrown.
     */
    @Override
    public void onSettingsUpdate(AISettingsRegistry registry) {
        try {
            client.dispose();
        } catch (DBException e) {
            log.error("Error disposing Gemini client", e);
        }
    }

    private static List<GeminiContent> fromMessages(List<DAIChatMessage> messages) {
        return messages.stream()
            .map(daiChatMessage -> new GeminiContent(
                mapRole(daiChatMessage.role()),
                List.of(new GeminiTextPart(daiChatMessage.content()))
            ))
            .collect(Collectors.toList());
    }

    private static GeminiSystemInstruction fromSystemInstructions(List<DAIChatMessage> systemInstructions) {
        return new GeminiSystemInstruction(systemInstructions.stream()
            .map(daiChatMessage -> new GeminiTextPart(daiChatMessage.content()))
            .collect(Collectors.toList()));
    }

    private String apiKey() {
        // URLEncoder throws NullPointerException on a null token; hasValidConfiguration reports
        // that case.
        return URLEncoder.encode(GeminiSettings.INSTANCE.token(), StandardCharsets.UTF_8);
    }
}
