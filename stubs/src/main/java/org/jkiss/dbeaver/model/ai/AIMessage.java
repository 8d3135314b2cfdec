// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

/**
 * One message of a conversation with a model. An "auto" message is written by the program; the
 * user sees its display message instead of the full text.
 */
public class AIMessage {
    private final AIMessageType role;
    private final String content;
    private final String displayMessage;
    private final List<AIImageAttachment> images;
    private final AIFunctionCall functionCall;
    private final AIFunctionResult functionResult;

    public AIMessage(@NotNull AIMessageType role, @Nullable String content) {
        this(role, content, null, null, null, null);
    }

    public AIMessage(
        @NotNull AIMessageType role,
        @Nullable String content,
        @Nullable String displayMessage,
        @Nullable List<AIImageAttachment> images,
        @Nullable AIFunctionCall functionCall,
        @Nullable AIFunctionResult functionResult
    ) {
        this.role = role;
        this.content = CommonUtils.notEmpty(content);
        this.displayMessage = displayMessage;
        this.images = images == null ? List.of() : List.copyOf(images);
        this.functionCall = functionCall;
        this.functionResult = functionResult;
    }

    public static AIMessage systemMessage(@NotNull String content) {
        return new AIMessage(AIMessageType.SYSTEM, content);
    }

    public static AIMessage userMessage(@NotNull String content) {
        return new AIMessage(AIMessageType.USER, content);
    }

    public static AIMessage userAutoMessage(@NotNull String content, @Nullable String displayMessage) {
        return new AIMessage(AIMessageType.USER, content, displayMessage, null, null, null);
    }

    /**
     * The model's function call with the result of running it; the content is the result's value.
     */
    public static AIMessage functionMessage(@NotNull AIFunctionCall call, @NotNull AIFunctionResult result) {
        return new AIMessage(AIMessageType.FUNCTION, CommonUtils.toString(result.getValue()), null, null, call, result);
    }

    @NotNull
    public AIMessageType getRole() {
        return role;
    }

    @NotNull
    public String getContent() {
        return content;
    }

    @NotNull
    public String getDisplayMessage() {
        return displayMessage == null ? content : displayMessage;
    }

    @NotNull
    public List<AIImageAttachment> getImages() {
        return images;
    }

    @Nullable
    public AIFunctionCall getFunctionCall() {
        return functionCall;
    }

    @Nullable
    public AIFunctionResult getFunctionResult() {
        return functionResult;
    }

    @Override
    public String toString() {
        return role + ": " + content;
    }
}
