package com.renritor.model.ai.registry;

import com.renritor.model.ai.registry.mcp.HttpClientConfiguration;
import com.renritor.model.ai.registry.mcp.McpClientFactory;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;

/**
 * Runs one tool on an MCP server over HTTP. A new client is built for every call and closed by
 * try-with-resources, so no connection survives between calls.
 */
public class AIFunctionExternalMCP implements AIFunction {
    @NotNull
    private final String toolName;
    @NotNull
    private final McpClientFactory clientFactory;
    @NotNull
    private final HttpClientConfiguration clientConfiguration;

    public AIFunctionExternalMCP(
        @NotNull String toolName,
        @NotNull McpClientFactory clientFactory,
        @NotNull HttpClientConfiguration clientConfiguration
    ) {
        this.toolName = toolName;
        this.clientFactory = clientFactory;
        this.clientConfiguration = clientConfiguration;
    }

    @NotNull
    @Override
    public AIFunctionResult callFunction(@NotNull AIFunctionContext context, @NotNull Map<String, Object> parameters) throws DBException {
        try (McpSyncClient mcpSyncClient = clientFactory.buildHttpClient(clientConfiguration)) {
            McpSchema.CallToolResult toolResult = mcpSyncClient
                .callTool(new McpSchema.CallToolRequest(toolName, parameters, Map.of()));
            // The content list takes priority; structured content is returned only when content is
            // null.
            Object result = toolResult.content() != null ? toolResult.content() : toolResult.structuredContent();
            return new AIFunctionResult(AIFunctionType.INFORMATION, result);
        } catch (Exception e) {
            throw new DBException("Error calling AI function '" + toolName + "'", e);
        }
    }
}
