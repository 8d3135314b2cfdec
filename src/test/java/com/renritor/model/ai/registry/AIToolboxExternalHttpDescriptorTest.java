package com.renritor.model.ai.registry;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.registry.mcp.HttpClientConfiguration;
import com.renritor.model.ai.registry.mcp.McpClientFactory;

import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIToolboxExternalHttpDescriptorTest {
    @TempDir
    static Path workspace;
    static Process server;
    static int port;
    static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        // Two loopback ports: one for the live server, and one nothing here listens on, so
        // connections to it fail.
        port = McpTestServer.freePort();
        closedPort = McpTestServer.freePort();
        server = McpTestServer.startHttp(port);
        // The config refers to these properties as placeholders; the retry test changes
        // mcp.later.port afterwards, so they are resolved at each load attempt, not once when the
        // file is read.
        System.setProperty("mcp.test.port", String.valueOf(port));
        System.setProperty("mcp.later.port", String.valueOf(closedPort));
        // The registry finds config/mcp.json under this workspace, so the property and the file
        // must be in place before its first use.
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        Files.createDirectories(workspace.resolve("config"));
        Files.writeString(workspace.resolve("config/mcp.json"), """
            {"mcpServers": {"everything": {"url": "http://127.0.0.1:${mcp.test.port}/mcp", "headers": {"X-User": "${user.name}"}},
              "later": {"type": "http", "url": "http://127.0.0.1:${mcp.later.port}/mcp"}}}""");
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        // Waiting makes sure the server has exited before the JVM moves on.
        server.waitFor();
    }

    private static AIToolboxExternalHttpDescriptor toolbox(String id) {
        return (AIToolboxExternalHttpDescriptor) AIToolboxRegistry.getInstance().getExternalToolboxes().stream()
            .filter(t -> t.getToolboxId().equals(id)).findFirst().orElseThrow();
    }

    private static AIFunctionParameter parameter(AIFunctionDescriptor function, String name) {
        return Arrays.stream(function.getParameters()).filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void listsAndCallsTools() throws Exception {
        AIToolboxExternalHttpDescriptor toolbox = toolbox("everything");
        // Tools of an external server are listed for ALL but not for the MCP purpose.
        assertTrue(toolbox.getSupportedFunctions(AIFunctionPurpose.MCP).isEmpty());
        List<AIFunctionDescriptor> functions = toolbox.getSupportedFunctions(AIFunctionPurpose.ALL);
        assertTrue(toolbox.isMetadataInitialized(), () -> String.valueOf(toolbox.getMetadataLoadError()));
        assertTrue(functions.size() > 5);

        AIFunctionParameter type = parameter(toolbox.getFunctionById("get-annotated-message"), "messageType");
        assertEquals("string", type.getType());
        assertTrue(type.isRequired());
        assertArrayEquals(new String[]{"error", "success", "debug"}, type.getValidValues());
        AIFunctionExternalMcpParameter image = (AIFunctionExternalMcpParameter)
            parameter(toolbox.getFunctionById("get-annotated-message"), "includeImage");
        assertEquals("boolean", image.getType());
        // Schema defaults come back as strings, so the boolean false reads as "false".
        assertEquals("false", image.getDefaultValue());
        assertFalse(image.isRequired());

        AIFunctionDescriptor echo = toolbox.getFunctionById("echo");
        Object value = toolbox.callFunction(new AIFunctionContext(new VoidProgressMonitor(), null), echo,
            Map.of("message", "hello")).getValue();
        // The call result is the list of MCP content items; echo answers with one text item.
        assertEquals("Echo: hello", ((McpSchema.TextContent) ((List<?>) value).getFirst()).text());
    }

    @Test
    void unreachableServerIsRetried() {
        AIToolboxExternalHttpDescriptor toolbox = toolbox("later");
        // A failed load leaves the toolbox empty and uninitialized, with the error kept.
        assertTrue(toolbox.getSupportedFunctions(AIFunctionPurpose.ALL).isEmpty());
        assertFalse(toolbox.isMetadataInitialized());
        assertNotNull(toolbox.getMetadataLoadError());

        // Pointing the placeholder at the live server shows a failed load is not cached: the next
        // lookup tries again and clears the error.
        System.setProperty("mcp.later.port", String.valueOf(port));
        assertNotNull(toolbox.getFunctionById("echo"));
        assertTrue(toolbox.isMetadataInitialized());
        assertNull(toolbox.getMetadataLoadError());
    }

    @Test
    void failingCallNamesTool() {
        AIFunctionExternalMCP function = new AIFunctionExternalMCP("echo", new McpClientFactory(),
            new HttpClientConfiguration("http://127.0.0.1:" + closedPort + "/mcp", Map.of()));
        DBException error = assertThrows(DBException.class, () -> function.callFunction(
            new AIFunctionContext(new VoidProgressMonitor(), null), Map.of("message", "x")));
        // The error names the tool in quotes, so a failing call can be traced to it.
        assertTrue(error.getMessage().contains("'echo'"), error.getMessage());
    }

    @Test
    void parametersFromSchemaMap() {
        // Rules checked here: entries that are not maps are dropped; in a type list the first
        // non-null entry wins; with no usable type it is string; default beats defaultValue;
        // validValues is read like enum; an enum holding a non-string gives no valid values.
        Map<String, AIFunctionParameter> parameters = Arrays.stream(AIFunctionExternalMcpParameter.fromSchema(Map.of(
            "required", List.of("count"),
            "properties", Map.of(
                "count", Map.of("type", List.of("null", "integer")),
                "nothing", Map.of("type", List.of("null"), "default", "a", "defaultValue", "b"),
                "legacy", Map.of("defaultValue", "b", "validValues", List.of("b", "c")),
                "mixed", Map.of("type", "string", "enum", List.of("a", 1)),
                "skipped", "not an object"))))
            .collect(java.util.stream.Collectors.toMap(AIFunctionParameter::getName, p -> p));
        assertEquals(4, parameters.size());
        assertEquals("integer", parameters.get("count").getType());
        assertTrue(parameters.get("count").isRequired());
        assertEquals("string", parameters.get("nothing").getType());
        assertEquals("a", ((AIFunctionExternalMcpParameter) parameters.get("nothing")).getDefaultValue());
        assertEquals("string", parameters.get("legacy").getType());
        assertEquals("b", ((AIFunctionExternalMcpParameter) parameters.get("legacy")).getDefaultValue());
        assertArrayEquals(new String[]{"b", "c"}, parameters.get("legacy").getValidValues());
        assertNull(parameters.get("mixed").getValidValues());
        assertFalse(parameters.get("mixed").isRequired());
        // A null schema gives an empty array, not null.
        assertEquals(0, AIFunctionExternalMcpParameter.fromSchema((Map<String, Object>) null).length);
    }
}
