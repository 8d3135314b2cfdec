package com.renritor.model.ai.registry;

import com.renritor.model.ai.AIBaseProFeatures;
import com.renritor.model.ai.registry.mcp.HttpClientConfiguration;
import com.renritor.model.ai.registry.mcp.McpClientFactory;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIToolboxAuth;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.SystemVariablesResolver;

/**
 * Toolbox backed by an MCP server over HTTP. The URL and headers come from configuration, and
 * their variables are resolved at each load attempt.
 */
public class AIToolboxExternalHttpDescriptor extends AIToolboxExternalDescriptor implements AIToolboxAuth {
    private static final Log log = Log.getLog(AIToolboxExternalHttpDescriptor.class);

    public static final String SETTINGS_URL = "url";
    public static final String SETTINGS_HEADERS = "headers";

    private final McpClientFactory clientFactory;
    private final Map<String, String> headers;
    private final String url;

    public AIToolboxExternalHttpDescriptor(
        @NotNull McpClientFactory clientFactory,
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> configuration
    ) {
        super(toolboxId, toolboxManager, configuration);
        this.clientFactory = clientFactory;
        url = JSONUtils.getString(configuration, SETTINGS_URL);
        headers = JSONUtils.deserializeStringMap(this.configuration, SETTINGS_HEADERS);
    }

    @NotNull
    public String getType() {
        return type;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public synchronized void initializeMetadata() {
        // A successful load is never repeated. A failed load leaves initialized false, so the next
        // call retries.
        if (this.initialized) {
            return;
        }
        // Clears leftovers so a retry after a failure does not mix in partial results from the
        // previous attempt.
        this.initializationError = null;
        this.instructions = null;
        this.functions.clear();

        // Resolved here rather than in the constructor; the unresolved url is what gets logged on
        // failure.
        String resolvedUrl = GeneralUtils.replaceVariables(url, SystemVariablesResolver.INSTANCE);
        Map<String, String> resolvedHeaders = resolveHeaders(this.headers);
        // This one configuration is shared by every function created below, so each call reaches
        // the same resolved URL and headers.
        HttpClientConfiguration clientConfiguration = new HttpClientConfiguration(resolvedUrl, resolvedHeaders);

        try (McpSyncClient client = clientFactory.buildHttpClient(clientConfiguration)) {
            McpSchema.InitializeResult initializationResult = client.initialize();
            AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "connect"));
            instructions = initializationResult.instructions();
            McpSchema.ListToolsResult tools = client.listTools();
            for (McpSchema.Tool tool : tools.tools()) {
                AIFunctionDescriptor fd = createFunctionDescriptor(clientConfiguration, tool);
                // Keyed by tool name, so a repeated name replaces the earlier entry.
                functions.put(fd.getId(), fd);
            }
            // Set only after every tool is listed. An exception before this point leaves the
            // functions partly filled but initialized false.
            this.initialized = true;
        } catch (Exception e) {
            this.initializationError = e;
            log.error("Error initializing AI toolbox metadata from " + url, e);
        }
    }

    private Map<String, String> resolveHeaders(Map<String, String> headers) {
        Map<String, String> resolvedHeaders = new HashMap<>();
        // Only values are resolved; header names are copied unchanged.
        for (var entry : headers.entrySet()) {
            resolvedHeaders.put(entry.getKey(),
                GeneralUtils.replaceVariables(entry.getValue(), SystemVariablesResolver.INSTANCE));
        }
        return resolvedHeaders;
    }

    private AIFunctionDescriptor createFunctionDescriptor(HttpClientConfiguration clientConfiguration, McpSchema.Tool tool) {
        // The tool name serves as the function id, and its title as the display name.
        return new AIFunctionExternalDescriptor(
            this,
            tool.name(),
            tool.title(),
            this.toolboxId,
            tool.description(),
            AIFunctionExternalMcpParameter.fromSchema(tool.inputSchema()),
            new AIFunctionExternalMCP(tool.name(), clientFactory, clientConfiguration),
            tool.annotations()
        );
    }
}
