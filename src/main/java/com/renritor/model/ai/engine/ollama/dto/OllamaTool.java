package com.renritor.model.ai.engine.ollama.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;

/**
 * A tool built from a descriptor always has type "function".
 */
public record OllamaTool(String type, Function function) {
    public static final String TYPE_FUNCTION = "function";

    /**
     * The tool is named by the descriptor's full id. required lists the names of required
     * parameters, in the order they are declared.
     */
    public OllamaTool(AIFunctionDescriptor descriptor) {
        this(
            TYPE_FUNCTION,
            new Function(
                descriptor.getFullId(),
                descriptor.getAiDescription(),
                new Parameters(
                    Parameters.TYPE_OBJECT,
                    createProperties(descriptor),
                    Arrays.stream(descriptor.getParameters())
                        .filter(AIFunctionParameter::isRequired)
                        .map(AIFunctionParameter::getName)
                        .toArray(String[]::new)
                )
            )
        );
    }

    private static Map<String, Parameters.Parameter> createProperties(AIFunctionDescriptor descriptor) {
        // LinkedHashMap keeps parameters in declaration order. A repeated parameter name
        // overwrites the earlier entry while keeping its first position.
        var properties = new LinkedHashMap<String, Parameters.Parameter>();
        for (var param : descriptor.getParameters()) {
            properties.put(
                param.getName(),
                new Parameters.Parameter(
                    param.getType(),
                    param.getDescription(),
                    param.getValidValues())
            );
        }
        return properties;
    }

    public record Function(String name, String description, Parameters parameters) {
    }

    public record Parameters(
        String type,
        Map<String, Parameter> properties,
        String[] required
    ) {
        public static final String TYPE_OBJECT = "object";

        public record Parameter(
            String type,
            String description,
            @SerializedName("enum") String[] enumValues
        ) {
        }
    }
}
