package com.renritor.model.ai.engine.anthropic.dto;

import com.google.gson.annotations.SerializedName;
import com.renritor.model.ai.engine.anthropic.AnthropicConstants;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;

/**
 * A content block of a request message: text, a Base64 image, a tool use or a tool result. Null
 * members are not sent.
 */
public class AnthropicContentBlock {
    @SerializedName(AnthropicConstants.TOOL_RESULT_TYPE)
    private final String type;
    private String text;
    private ImageSource source;
    private String id;
    @SerializedName(AnthropicConstants.TOOL_RESULT_TOOL_NAME)
    private String name;
    @SerializedName(AnthropicConstants.TOOL_RESULT_TOOL_INPUT)
    private Map<String, Object> input;
    @SerializedName(AnthropicConstants.TOOL_RESULT_TOOL_USE_ID)
    private String toolUseId;
    @SerializedName(AnthropicConstants.TOOL_RESULT_CONTENT)
    private String content;

    /**
     * Each factory sets only the fields of its own kind. The rest stay null and are left out of
     * the JSON.
     */
    private AnthropicContentBlock(String type) {
        this.type = type;
    }

    @NotNull
    public static AnthropicContentBlock text(@NotNull String text) {
        AnthropicContentBlock block = new AnthropicContentBlock("text");
        block.text = text;
        return block;
    }

    @NotNull
    public static AnthropicContentBlock image(@NotNull AIImageAttachment image) {
        AnthropicContentBlock block = new AnthropicContentBlock("image");
        // The source type is always "base64". The attachment's data is sent as given, so it must
        // already be Base64.
        block.source = new ImageSource("base64", image.mediaType(), image.data());
        return block;
    }

    @NotNull
    public static AnthropicContentBlock toolUse(@NotNull String id, @NotNull String name, @NotNull Map<String, Object> input) {
        AnthropicContentBlock block = new AnthropicContentBlock(AnthropicConstants.TYPE_TOOL_USE);
        block.id = id;
        block.name = name;
        // The input map is stored as given, not copied.
        block.input = input;
        return block;
    }

    @NotNull
    public static AnthropicContentBlock toolResult(@NotNull String toolUseId, String content) {
        AnthropicContentBlock block = new AnthropicContentBlock(AnthropicConstants.TYPE_TOOL_RESULT);
        block.toolUseId = toolUseId;
        // Content may be null; the tool result is then sent without it.
        block.content = content;
        return block;
    }

    private record ImageSource(String type, @SerializedName("media_type") String mediaType, String data) {
    }
}
