package com.renritor.model.ai.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIToolboxExternalStdioDescriptorTest {
    private static final AIFunctionContext CONTEXT = new AIFunctionContext(new VoidProgressMonitor(), null);

    @TempDir
    static Path workspace;
    static AIToolboxExternalStdioDescriptor local;
    static AIToolboxExternalStdioDescriptor empty;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        // The JSON is built by formatting, so backslashes in the server folder are doubled to keep
        // a Windows path a valid JSON string.
        Files.createDirectories(workspace.resolve("config"));
        // The script path is relative: it is found only when cwd is applied
        Files.writeString(workspace.resolve("config/mcp.json"), """
            {"mcpServers": {"local": {"type": "stdio", "command": "node", "args": ["%s", "stdio"],
               "env": {"MCP_TEST_VALUE": "from-config"}, "cwd": "%s"},
              "empty": {"type": "Stdio", "command": ""}}}""".formatted(McpTestServer.SCRIPT,
            McpTestServer.DIR.toString().replace("\\", "\\\\")));
        // Any toolbox other than local is taken as empty; the config defines only these two, and
        // the type Stdio shows the type is matched without regard to case.
        for (var toolbox : AIToolboxRegistry.getInstance().getExternalToolboxes()) {
            if (toolbox.getToolboxId().equals("local")) {
                local = (AIToolboxExternalStdioDescriptor) toolbox;
            } else {
                empty = (AIToolboxExternalStdioDescriptor) toolbox;
            }
        }
    }

    @AfterAll
    static void close() {
        // The test closes local itself too; closing again here covers a failed test, so close must
        // allow a second call.
        local.close();
    }

    /**
     * Server processes are the live descendants of this JVM with stdio among their arguments.
     */
    private static List<ProcessHandle> serverProcesses() {
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
            .filter(p -> p.info().arguments().map(a -> List.of(a).contains("stdio")).orElse(false)).toList();
    }

    @Test
    void runsServerAndCallsTools() throws Exception {
        List<AIFunctionDescriptor> functions = local.getSupportedFunctions(AIFunctionPurpose.ALL);
        assertTrue(local.isMetadataInitialized(), () -> String.valueOf(local.getMetadataLoadError()));
        assertTrue(functions.size() > 5);
        // Listing tools starts exactly one server process.
        assertEquals(1, serverProcesses().size());

        AIFunctionDescriptor env = local.getFunctionById("get-env");
        assertInstanceOf(AIFunctionStdioMCP.class, env.getInstance());
        // The env block of the config reaches the server process.
        assertTrue(env.getInstance().callFunction(CONTEXT, Map.of()).getValue().toString().contains("\"MCP_TEST_VALUE\": \"from-config\""));

        // Text joined by new lines, other content as one-line labels
        AIFunctionResult annotated = local.callFunction(CONTEXT, local.getFunctionById("get-annotated-message"),
            Map.of("messageType", "success", "includeImage", true));
        List<String> lines = annotated.getValue().toString().lines().toList();
        assertEquals(2, lines.size(), lines::toString);
        assertEquals("Image content: image/png", lines.get(1));
        assertNull(annotated.getError());

        // An unknown tool gives a result carrying the error, not a thrown exception.
        AIFunctionResult failed = local.callTool("no-such-tool", Map.of());
        assertTrue(failed.getValue().toString().contains("no-such-tool"));
        assertInstanceOf(DBException.class, failed.getError());

        // A descriptor owned by another toolbox is refused, even though its function instance
        // belongs to local.
        AIFunctionDescriptor foreign = new AIFunctionExternalDescriptor(empty, "echo", "echo", "empty", "",
            new AIFunctionParameter[0], env.getInstance());
        assertThrows(DBException.class, () -> local.callFunction(CONTEXT, foreign, Map.of("message", "x")));

        // After close no server is left, and calls fail naming the tool rather than starting a new
        // one.
        local.close();
        assertTrue(serverProcesses().isEmpty());
        DBException closed = assertThrows(DBException.class, () -> env.getInstance().callFunction(CONTEXT, Map.of()));
        assertTrue(closed.getMessage().contains("'get-env'"));
    }

    @Test
    void emptyCommandIsInitializationError() {
        assertTrue(empty.getSupportedFunctions(AIFunctionPurpose.ALL).isEmpty());
        assertFalse(empty.isMetadataInitialized());
        assertEquals("MCP STDIO command is not specified", empty.getMetadataLoadError().getMessage());
    }
}
