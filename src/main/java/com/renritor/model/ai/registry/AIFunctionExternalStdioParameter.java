package com.renritor.model.ai.registry;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Adapts one property of an MCP tool's JSON input schema to an AI function parameter; instances
 * are built only through fromSchema.
 */
class AIFunctionExternalStdioParameter implements AIFunctionParameter {

    private final String name;
    private final String type;
    private final String description;
    private final boolean required;
    private final String defaultValue;
    private final String[] validValues;

    private AIFunctionExternalStdioParameter(
        String name,
        Map<String, Object> property,
        boolean required
    ) {
        this.name = name;
        // A property without a "type" key is treated as a string.
        this.type = JSONUtils.getString(property, "type", "string");
        this.description = JSONUtils.getString(property, "description");
        this.required = required;
        this.defaultValue = JSONUtils.getString(property, "default");

        final List<String> validValues = JSONUtils.deserializeStringList(property, "enum");
        // An absent or empty "enum" becomes null rather than an empty array, so callers see "no
        // restriction" instead of "no allowed values".
        this.validValues = CommonUtils.isEmpty(validValues) ? null : validValues.toArray(new String[0]);
    }

    static AIFunctionParameter[] fromSchema(McpSchema.JsonSchema schema) {
        // A tool with no schema or no properties yields an empty array, never null.
        if (schema == null || CommonUtils.isEmpty(schema.properties())) {
            return new AIFunctionParameter[0];
        }

        // The schema's required list is optional; a missing one means every parameter is optional.
        final List<String> required = schema.required() == null
            ? List.of()
            : schema.required();

        final List<AIFunctionParameter> parameters = new ArrayList<>();

        for (Map.Entry<String, Object> entry : schema.properties().entrySet()) {
            // Properties whose value is not a JSON object are skipped, so the result can be
            // shorter than the property map.
            if (entry.getValue() instanceof Map<?, ?> property) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> propertyMap = (Map<String, Object>) property;

                parameters.add(
                    new AIFunctionExternalStdioParameter(
                        entry.getKey(),
                        propertyMap,
                        required.contains(entry.getKey())
                    )
                );
            }
        }

        return parameters.toArray(new AIFunctionParameter[0]);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String[] getValidValues() {
        return validValues;
    }
}
