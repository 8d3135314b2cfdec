package com.renritor.model.ai.engine.anthropic.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.utils.CommonUtils;

/**
 * A tool the model may use: a function's full id, its description, and a JSON schema of its
 * parameters.
 */
public class AnthropicTool {
    private final String name;
    private final String description;
    @SerializedName("input_schema")
    private final JsonObject inputSchema;

    public AnthropicTool(@NotNull AIFunctionDescriptor function) {
        // The function's full id is sent as the tool name.
        this.name = function.getFullId();
        this.description = function.getAiDescription();
        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();
        for (AIFunctionParameter parameter : function.getParameters()) {
            JsonObject property = new JsonObject();
            property.addProperty("type", parameter.getType());
            property.addProperty("description", parameter.getDescription());
            // An enum is added only for parameters that list valid values.
            if (!CommonUtils.isEmpty(parameter.getValidValues())) {
                JsonArray values = new JsonArray();
                for (String value : parameter.getValidValues()) {
                    values.add(new JsonPrimitive(value));
                }
                property.add("enum", values);
            }
            // A second parameter with the same name replaces the first property, while "required"
            // may then list the name twice.
            properties.add(parameter.getName(), property);
            if (parameter.isRequired()) {
                required.add(parameter.getName());
            }
        }
        this.inputSchema = new JsonObject();
        inputSchema.addProperty("type", "object");
        inputSchema.add("properties", properties);
        // Both members are always sent. A function without parameters gives empty properties and
        // an empty required list.
        inputSchema.add("required", required);
    }
}
