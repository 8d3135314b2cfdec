package com.renritor.model.ai.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxDescriptor;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Base for toolboxes whose functions come from an external server. Functions and instructions are
 * loaded lazily by the subclass's initializeMetadata.
 */
public abstract class AIToolboxExternalDescriptor implements AIToolboxDescriptor {
    public static final String SETTINGS_TYPE = "type";

    protected final String toolboxId;
    protected final Map<String, Object> configuration;
    protected final String type;
    protected final AIToolboxManager toolboxManager;
    protected String instructions;
    protected Map<String, AIFunctionDescriptor> functions;
    protected boolean initialized = false;
    protected Throwable initializationError;

    public AIToolboxExternalDescriptor(
        @NotNull String toolboxId,
        @NotNull AIToolboxManager toolboxManager,
        @NotNull Map<String, Object> configuration
    ) {
        this.toolboxId = toolboxId;
        this.configuration = configuration;
        // Falls back to "http" when the configuration has no "type" entry.
        this.type = CommonUtils.notNull(JSONUtils.getString(this.configuration, SETTINGS_TYPE), "http");
        this.toolboxManager = toolboxManager;
        // Insertion order is kept, so getSupportedFunctions lists tools in load order.
        this.functions = new LinkedHashMap<>();
    }

    @Override
    public @NotNull String getToolboxId() {
        return toolboxId;
    }

    public String getDisplayName() {
        return toolboxId;
    }

    /**
     * Loads metadata on first use. The result can be null if loading failed or the server sent no
     * instructions.
     */
    public String getDescription() {
        initializeMetadata();
        return this.instructions;
    }

    @Override
    public Map<String, Object> getToolboxSettings() {
        return this.configuration;
    }

    public boolean isEnabled() {
        return toolboxManager.getFunctionSettings().getToolboxSettings(this).isEnabled();
    }

    public boolean isAccessible() {
        return true;
    }

    public synchronized List<AIFunctionDescriptor> getSupportedFunctions(@NotNull AIFunctionPurpose purpose) {
        // MCP-purpose requests get an empty list without triggering a metadata load.
        if (purpose == AIFunctionPurpose.MCP) {
            return List.of();
        }
        initializeMetadata();
        // A copy, made under the lock that a reload holds, so callers cannot change the internal map.
        return new ArrayList<>(this.functions.values());
    }

    public synchronized AIFunctionDescriptor getFunctionById(@NotNull String id) {
        initializeMetadata();
        return this.functions.get(id);
    }

    @NotNull
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull AIFunctionDescriptor descriptor, @NotNull Map<String, Object> arguments) throws DBException {
        return descriptor.getInstance().callFunction(context, arguments);
    }

    /**
     * Reads under the instance lock that the HTTP subclass's initializeMetadata holds while
     * writing.
     */
    public synchronized boolean isMetadataInitialized() {
        return initialized;
    }

    public abstract void initializeMetadata();

    public synchronized Throwable getMetadataLoadError() {
        return initializationError;
    }
}
