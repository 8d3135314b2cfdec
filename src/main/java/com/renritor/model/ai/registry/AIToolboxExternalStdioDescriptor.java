package com.renritor.model.ai.registry;

import com.renritor.model.ai.AIBaseProFeatures;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

/**
 * External MCP STDIO <code>toolbox</code> connector.
 */
public class AIToolboxExternalStdioDescriptor extends AIToolboxExternalDescriptor implements AutoCloseable {
    /**
     * Server stderr and connection errors are logged at debug level only.
     */
    private static final Log log = Log.getLog(AIToolboxExternalStdioDescriptor.class);
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration DEFAULT_INITIALIZATION_TIMEOUT = Duration.ofSeconds(30);

    public static final String SETTINGS_COMMAND = "command";
    public static final String SETTINGS_ARGS = "args";
    public static final String SETTINGS_ENV = "env";
    public static final String SETTINGS_CWD = "cwd";

    private final String command;
    private final List<String> arguments;
    private final Map<String, String> environment;
    private final String workingDirectory;

    /**
     * Written only under the instance lock (close, initializeMetadata) but read without it in
     * callTool, so volatile makes a new or cleared client visible to callers at once.
     */
    private volatile McpSyncClient client;

    public AIToolboxExternalStdioDescriptor(
        @NotNull AIToolboxManager toolboxManager,
        @NotNull String toolboxId,
        @NotNull Map<String, Object> configuration
    ) {
        super(toolboxId, toolboxManager, configuration);
        this.command = CommonUtils.toString(configuration.get(SETTINGS_COMMAND));
        this.arguments = JSONUtils.deserializeStringList(configuration, SETTINGS_ARGS);
        this.environment = JSONUtils.deserializeStringMap(configuration, SETTINGS_ENV);
        this.workingDirectory = CommonUtils.toString(configuration.get(SETTINGS_CWD));
    }

    @NotNull
    @Override
    public AIFunctionResult callFunction(
        @NotNull AIFunctionContext context,
        @NotNull AIFunctionDescriptor aiFunction,
        @NotNull Map<String, Object> arguments
    ) throws DBException {
        // Tool names are resolved only against this server's session, so a function from another
        // toolbox with the same id must not be sent here.
        if (aiFunction.getToolbox() != this) {
            throw new DBException("Function '" + aiFunction.getId() +
                "' does not belong to MCP STDIO toolbox '" + toolboxId + "'");
        }

        return callTool(aiFunction.getId(), arguments);
    }

    @NotNull
    AIFunctionResult callTool(@NotNull String name, @NotNull Map<String, Object> arguments) throws DBException {
        // Read the field once: a concurrent close() may null it between the check and the call.
        McpSyncClient activeClient = this.client;
        if (activeClient == null) {
            throw new DBException("MCP STDIO toolbox '" + toolboxId +
                "' is not initialized; cannot call tool '" + name + "' (command: '" + command + "')");
        }

        return formatToolResult(activeClient.callTool(new McpSchema.CallToolRequest(name, arguments)));
    }

    @NotNull
    public String getCommand() {
        return command;
    }

    @NotNull
    public List<String> getArguments() {
        return arguments;
    }

    @NotNull
    public Map<String, String> getEnvironment() {
        return environment;
    }

    @Nullable
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            try {
                client.closeGracefully();
            } catch (Exception e) {
                log.debug("Error closing MCP STDIO toolbox '" + toolboxId + "'", e);
            } finally {
                client = null;
            }
        }
    }

    @Override
    public synchronized void initializeMetadata() {
        // A live, initialized client is reused; anything else, including a half-open client, is
        // closed before a new server process is started.
        if (client != null && client.isInitialized()) {
            return;
        }

        // Re-entrant on the same monitor, so this leaves client null until the new one fully
        // succeeds.
        close();

        McpSyncClient newClient = null;
        try {
            // Thrown inside the try so a missing command is recorded as initializationError, like
            // any connection failure.
            if (CommonUtils.isEmpty(command)) {
                throw new DBException("MCP STDIO command is not specified");
            }

            ServerParameters parameters = ServerParameters.builder(command)
                .args(arguments)
                .env(environment)
                .build();
            StdioClientTransport transport = new DBeaverStdioClientTransport(parameters, workingDirectory);
            transport.setStdErrorHandler(message -> log.debug("MCP STDIO toolbox '" + toolboxId + "': " + message));

            // initialize() may block up to 30 seconds and each later request up to 60. Server
            // notifications about changed tools replace the function map while connected.
            newClient = McpClient.sync(transport)
                .clientInfo(new McpSchema.Implementation("DBeaver", "DBeaver", "1.0"))
                .requestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .initializationTimeout(DEFAULT_INITIALIZATION_TIMEOUT)
                .toolsChangeConsumer(this::updateFunctions)
                .build();

            McpSchema.InitializeResult initializationResult = newClient.initialize();
            AIBaseProFeatures.AI_MCP.use(Map.of("actionType", "connect"));
            this.instructions = initializationResult.instructions();

            List<McpSchema.Tool> tools = newClient.listTools().tools();
            updateFunctions(tools);

            // Published only after initialize and listTools both succeed, so callTool reports "not
            // initialized" rather than using a half-set-up client.
            this.client = newClient;
            this.initialized = true;
            this.initializationError = null;
        } catch (Exception e) {
            // Closing the failed client keeps the spawned server process from outliving the failed
            // attempt.
            if (newClient != null) {
                try {
                    newClient.closeGracefully();
                } catch (Exception closeError) {
                    log.debug("Error closing failed MCP STDIO toolbox '" + toolboxId + "'", closeError);
                }
            }

            // Errors are never rethrown; callers see them only through initializationError.
            DBException error = e instanceof DBException dbException
                ? dbException
                : new DBException("Error connecting MCP STDIO toolbox '" + toolboxId + "'", e);
            this.initializationError = error;
            this.initialized = false;
            log.debug(error.getMessage(), error);
        }
    }

    private void updateFunctions(@NotNull List<McpSchema.Tool> tools) {
        this.functions = readFunctions(tools);
    }

    @NotNull
    private Map<String, AIFunctionDescriptor> readFunctions(@NotNull List<McpSchema.Tool> tools) {
        // If two tools share a name, the later one replaces the earlier.
        Map<String, AIFunctionDescriptor> newFunctions = new LinkedHashMap<>();
        for (McpSchema.Tool tool : tools) {
            newFunctions.put(
                tool.name(),
                new AIFunctionExternalDescriptor(
                    this,
                    tool.name(),
                    CommonUtils.isEmpty(tool.title()) ? tool.name() : tool.title(),
                    toolboxId,
                    CommonUtils.notEmpty(tool.description()),
                    AIFunctionExternalMcpParameter.fromSchema(tool.inputSchema()),
                    new AIFunctionStdioMCP(tool.name(), this),
                    tool.annotations()
                )
            );
        }
        // The unmodifiable copy is swapped in whole, so readers of functions never see a map that
        // is still being filled.
        return Map.copyOf(newFunctions);
    }

    @NotNull
    private static AIFunctionResult formatToolResult(@NotNull McpSchema.CallToolResult result) {
        // Content items and structured content are joined with newlines. For example, text items
        // "a" and "b" plus structured content S give "a\nb\n" followed by S's string form.
        StringBuilder output = new StringBuilder();
        if (result.content() != null) {
            for (McpSchema.Content content : result.content()) {
                if (!output.isEmpty()) {
                    output.append('\n');
                }
                output.append(formatContent(content));
            }
        }

        if (result.structuredContent() != null) {
            if (!output.isEmpty()) {
                output.append('\n');
            }
            output.append(result.structuredContent());
        }

        // isError may be null; only an explicit TRUE marks failure, and the collected output is
        // still returned alongside the exception.
        if (Boolean.TRUE.equals(result.isError())) {
            return new AIFunctionResult(
                AIFunctionType.INFORMATION,
                output.toString(),
                null,
                new DBException("MCP tool failed with error")
            );
        }

        return new AIFunctionResult(AIFunctionType.INFORMATION, output.toString());
    }

    @NotNull
    private static String formatContent(@NotNull McpSchema.Content content) {
        // Only text is passed through. Other content types are reduced to a one-line label, so
        // binary data never reaches the result.
        return switch (content) {
            case McpSchema.TextContent textContent -> CommonUtils.notEmpty(textContent.text());
            case McpSchema.ImageContent imageContent -> "Image content: " + imageContent.mimeType();
            case McpSchema.AudioContent audioContent -> "Audio content: " + audioContent.mimeType();
            case McpSchema.ResourceLink resourceLink -> "Resource link: " + resourceLink.name() + " (" + resourceLink.uri() + ")";
            case McpSchema.EmbeddedResource embeddedResource -> "Embedded resource: " + embeddedResource.resource();
            default -> content.toString();
        };
    }

    /**
     * Subclassed only to set the process working directory; with an empty cwd, the process
     * builder's directory is left as the superclass built it.
     */
    private static class DBeaverStdioClientTransport extends StdioClientTransport {
        private final String workingDirectory;

        private DBeaverStdioClientTransport(ServerParameters params, String workingDirectory) {
            super(params, McpJsonDefaults.getMapper());
            this.workingDirectory = workingDirectory;
        }

        @Override
        protected ProcessBuilder getProcessBuilder() {
            ProcessBuilder processBuilder = super.getProcessBuilder();
            if (CommonUtils.isNotEmpty(workingDirectory)) {
                processBuilder.directory(new File(workingDirectory));
            }
            return processBuilder;
        }
    }
}
