package com.renritor.model.ai.registry;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Parameter read from one property of an MCP tool's input JSON schema.
 */
class AIFunctionExternalMcpParameter implements AIFunctionParameter {
    @NotNull
    private final String name;
    @NotNull
    private final String type;
    @Nullable
    private final String description;
    private final boolean required;

    @Nullable
    private final String defaultValue;

    @Nullable
    private final String[] validValues;

    private AIFunctionExternalMcpParameter(
        @NotNull String name,
        @NotNull Map<String, Object> property,
        boolean required
    ) {
        this.name = name;

        Object propertyType = property.get("type"); // "type": "boolean" / "null"
        // A plain string type is used as is. For a list, the first string entry other than "null"
        // is taken, so ["null", "integer"] gives "integer". A list holding only "null", or a
        // missing type, gives "string".
        this.type = propertyType instanceof String typeName
            ? typeName
            : propertyType instanceof List<?> types
            ? types.stream()
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .filter(entry -> !"null".equals(entry))
            .findFirst()
            .orElse("string") // "type": [ "string", "null" ]
            : "string"; // undefined type
        this.description = JSONUtils.getString(property, "description");
        this.required = required;

        // "default" wins whenever the key is present, even with a null value; "defaultValue" is
        // read only when "default" is absent.
        this.defaultValue = JSONUtils.getString(
            property,
            property.containsKey("default") ? "default" : "defaultValue"
        );
        Object enumValues = property.get(property.containsKey("enum") ? "enum" : "validValues");
        // Kept only for a non-empty list of strings. One non-string entry drops the whole list to
        // null.
        this.validValues = enumValues instanceof List<?> values
            && !values.isEmpty()
            && values.stream().allMatch(String.class::isInstance)
            ? values.toArray(String[]::new)
            : null;
    }

    /**
     * Never returns null: a null schema or missing or empty properties give an empty array.
     * Property values that are not maps are skipped, and the order follows the properties map.
     */
    @NotNull
    static AIFunctionParameter[] fromSchema(@Nullable Map<String, Object> schema) {
        if (schema == null) {
            return new AIFunctionParameter[0];
        }

        Map<String, Object> properties = JSONUtils.getObject(schema, "properties");
        if (CommonUtils.isEmpty(properties)) {
            return new AIFunctionParameter[0];
        }

        List<String> required = JSONUtils.deserializeStringList(schema, "required");

        List<AIFunctionParameter> parameters = new ArrayList<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> property) {
                parameters.add(new AIFunctionExternalMcpParameter(
                    entry.getKey(),
                    (Map<String, Object>) property,
                    required.contains(entry.getKey())
                ));
            }
        }

        return parameters.toArray(AIFunctionParameter[]::new);
    }

    @NotNull
    static AIFunctionParameter[] fromSchema(@Nullable McpSchema.JsonSchema schema) {
        // Null properties or required are replaced by empty collections because Map.of rejects
        // null values.
        return schema == null ? new AIFunctionParameter[0] : fromSchema(
            Map.of("properties", schema.properties() == null ? Map.of() : schema.properties(),
                "required", schema.required() == null ? List.of() : schema.required()));
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public String getType() {
        return type;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Nullable
    public String getDefaultValue() {
        return defaultValue;
    }

    @Nullable
    @Override
    public String[] getValidValues() {
        return validValues;
    }

}
