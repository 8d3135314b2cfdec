package com.renritor.model.ai.registry;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;

/**
 * Forwards the call to the stdio toolbox that owns this tool.
 */
public class AIFunctionStdioMCP implements AIFunction {
    @NotNull
    private final String toolName;
    @NotNull
    private final AIToolboxExternalStdioDescriptor toolbox;

    public AIFunctionStdioMCP(
        @NotNull String toolName,
        @NotNull AIToolboxExternalStdioDescriptor toolbox
    ) {
        this.toolName = toolName;
        this.toolbox = toolbox;
    }

    @NotNull
    @Override
    public AIFunctionResult callFunction(
        @NotNull AIFunctionContext context,
        @NotNull Map<String, Object> parameters
    ) throws DBException {
        // Any exception, checked or unchecked, is rethrown as DBException naming the tool, so
        // callers handle one exception type.
        try {
            return toolbox.callTool(toolName, parameters);
        } catch (Exception e) {
            throw new DBException("Error calling AI function '" + toolName + "'", e);
        }
    }
}
