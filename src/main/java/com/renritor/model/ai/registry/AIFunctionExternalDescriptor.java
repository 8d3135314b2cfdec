package com.renritor.model.ai.registry;

import io.modelcontextprotocol.spec.McpSchema;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionAllowMode;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIToolbox;

/**
 * Describes one function supplied by an external tool server. Type, purpose, icon, allow mode and
 * enablement are fixed; only the tool annotations vary from one function to another.
 */
public class AIFunctionExternalDescriptor implements AIFunctionDescriptor {
    @NotNull
    private final AIToolbox toolbox;
    @NotNull
    private final String functionId;
    @NotNull
    private final String functionName;
    @NotNull
    private final String categoryId;
    private final String description;
    @NotNull
    private final AIFunctionParameter[] parameters;
    @NotNull
    private final AIFunction instance;
    @Nullable
    private final McpSchema.ToolAnnotations annotations;

    public AIFunctionExternalDescriptor(@NotNull AIToolbox toolbox,
                                        @NotNull String functionId,
                                        @NotNull String functionName,
                                        @NotNull String categoryId,
                                        String description,
                                        AIFunctionParameter[] parameters,
                                        @NotNull AIFunction instance
    ) {
        // Without annotations, each hint method returns its default: not read-only, destructive,
        // not idempotent.
        this(toolbox, functionId, functionName, categoryId, description, parameters, instance, null);
    }

    public AIFunctionExternalDescriptor(@NotNull AIToolbox toolbox,
                                        @NotNull String functionId,
                                        @NotNull String functionName,
                                        @NotNull String categoryId,
                                        String description,
                                        AIFunctionParameter[] parameters,
                                        @NotNull AIFunction instance,
                                        @Nullable McpSchema.ToolAnnotations annotations) {
        this.toolbox = toolbox;
        this.functionId = functionId;
        this.functionName = functionName;
        this.categoryId = categoryId;
        this.description = description;
        this.parameters = parameters;
        this.instance = instance;
        this.annotations = annotations;
    }

    @NotNull
    @Override
    public AIToolbox getToolbox() {
        return toolbox;
    }

    @NotNull
    @Override
    public String getId() {
        return functionId;
    }

    @NotNull
    public String getName() {
        return functionName;
    }

    public DBPImage getIcon() {
        return null;
    }

    @NotNull
    public AIFunctionType getType() {
        return AIFunctionType.INFORMATION;
    }

    @NotNull
    public AIFunctionPurpose getPurpose() {
        return AIFunctionPurpose.ALL;
    }

    @Nullable
    public String getCategoryId() {
        return categoryId;
    }

    @NotNull
    @Override
    public String getAiDescription() {
        return description;
    }

    public boolean isUI() {
        return false;
    }

    public boolean isSystem() {
        return false;
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public boolean isReadOnlyHint() {
        // Only an explicit true counts. Missing annotations or a null hint give false.
        return annotations != null && Boolean.TRUE.equals(annotations.readOnlyHint());
    }

    public boolean isDestructiveHint() {
        // This default is the reverse of the other hints: only an explicit false clears it.
        // Missing annotations or a null hint make the function count as destructive.
        return annotations == null || !Boolean.FALSE.equals(annotations.destructiveHint());
    }

    public boolean isIdempotentHint() {
        return annotations != null && Boolean.TRUE.equals(annotations.idempotentHint());
    }

    @NotNull
    public AIFunctionAllowMode getDefaultAllowMode() {
        // Every external function asks before running, whatever its hints say.
        return AIFunctionAllowMode.ASK;
    }

    @Override
    public AIFunctionParameter[] getParameters() {
        return parameters;
    }

    /**
     * Names match ignoring case, and the first match wins. Returns null when no parameter matches.
     */
    public AIFunctionParameter getParameter(String name) {
        for (AIFunctionParameter parameter : parameters) {
            if (parameter.getName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        return null;
    }

    @NotNull
    public String[] getDependsOn() {
        // A new empty array on every call, so external functions never declare dependencies.
        return new String[0];
    }

    @NotNull
    @Override
    public AIFunction getInstance() {
        return instance;
    }
}
