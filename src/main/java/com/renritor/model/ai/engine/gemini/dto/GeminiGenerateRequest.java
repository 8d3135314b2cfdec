package com.renritor.model.ai.engine.gemini.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.utils.CommonUtils;

/**
 * Body of generateContent and streamGenerateContent. Null members are not sent.
 */
public record GeminiGenerateRequest(
    @NotNull List<GeminiContent> contents,
    @Nullable GeminiSystemInstruction systemInstruction,
    @Nullable GeminiGenerationConfig generationConfig,
    @Nullable List<Tool> tools
) {
    public record Tool(List<FunctionDeclaration> functionDeclarations) {
    }

    /**
     * @param parameters an OpenAPI object schema, or null for a function without parameters
     */
    public record FunctionDeclaration(String name, String description, @Nullable JsonObject parameters) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Starts empty rather than null, since the record's contents is not nullable.
         */
        private List<GeminiContent> contents = List.of();
        private GeminiSystemInstruction systemInstruction;
        private GeminiGenerationConfig generationConfig;
        /**
         * Stays null until functions() is called, so a request built without it sends no tools.
         */
        private List<Tool> tools;

        public Builder contents(@NotNull List<GeminiContent> contents) {
            this.contents = contents;
            return this;
        }

        public Builder systemInstruction(@Nullable GeminiSystemInstruction systemInstruction) {
            this.systemInstruction = systemInstruction;
            return this;
        }

        public Builder generationConfig(@Nullable GeminiGenerationConfig generationConfig) {
            this.generationConfig = generationConfig;
            return this;
        }

        /**
         * Offers the functions as one tool of function declarations, named by their full id.
         */
        public Builder functions(@NotNull List<AIFunctionDescriptor> functions) {
            // Replaces any earlier tools. An empty list still sends one tool with no declarations.
            List<FunctionDeclaration> declarations = new ArrayList<>();
            for (AIFunctionDescriptor function : functions) {
                declarations.add(new FunctionDeclaration(function.getFullId(), function.getAiDescription(), toSchema(function)));
            }
            this.tools = List.of(new Tool(declarations));
            return this;
        }

        public GeminiGenerateRequest build() {
            return new GeminiGenerateRequest(contents, systemInstruction, generationConfig, tools);
        }

        /**
         * The API refuses an object schema without properties, so a function without parameters has none.
         */
        @Nullable
        private static JsonObject toSchema(AIFunctionDescriptor function) {
            // Example: one required string parameter "table" gives
            // {"type":"object","properties":{"table":{"type":"string","description":...}},"required":["table"]}.
            AIFunctionParameter[] parameters = function.getParameters();
            if (CommonUtils.isEmpty(parameters)) {
                return null;
            }
            JsonObject properties = new JsonObject();
            JsonArray required = new JsonArray();
            for (AIFunctionParameter parameter : parameters) {
                JsonObject property = new JsonObject();
                property.addProperty("type", parameter.getType());
                property.addProperty("description", parameter.getDescription());
                if (!CommonUtils.isEmpty(parameter.getValidValues())) {
                    JsonArray values = new JsonArray();
                    for (String value : parameter.getValidValues()) {
                        values.add(value);
                    }
                    // A parameter with valid values is marked as an enum and lists them; others
                    // carry only type and description.
                    property.addProperty("format", "enum");
                    property.add("enum", values);
                }
                properties.add(parameter.getName(), property);
                if (parameter.isRequired()) {
                    required.add(parameter.getName());
                }
            }
            JsonObject schema = new JsonObject();
            schema.addProperty("type", "object");
            schema.add("properties", properties);
            // Sent even when empty, that is when no parameter is required.
            schema.add("required", required);
            return schema;
        }
    }
}
