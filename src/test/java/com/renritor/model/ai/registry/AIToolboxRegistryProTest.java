package com.renritor.model.ai.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionSettings;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxInternalDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIToolboxRegistryProTest {
    private static final String SECRET_KEY = "mcp/config";

    @TempDir
    static Path workspace;
    static AIToolboxRegistry registry;
    static DBConfigurationController config;
    static Map<String, Class<?>> atStart;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        Files.createDirectories(workspace.resolve("config"));
        // Type is matched without regard to case, an unknown type such as sse is taken as HTTP,
        // and an entry that is not an object is skipped.
        Files.writeString(workspace.resolve("config/mcp.json"), """
            {"mcpServers": {"web": {"url": "http://127.0.0.1:1/mcp", "headers": {"X-Key": "k"}},
              "local": {"type": "STDIO", "command": "node"}, "odd": {"type": "sse"}, "bad": "text"}}""");
        registry = AIToolboxRegistry.getInstance();
        config = DBWorkbench.getPlatform().getConfigurationController();
        // Taken before any test rewrites the file, so the check does not depend on test order.
        atStart = toolboxes();
    }

    private static void encrypt(boolean on) {
        DBWorkbench.getPlatform().getPreferenceStore().setValue(AIFunctionSettings.PREF_MCP_CONFIG_ENCRYPTED, on);
    }

    private static Map<String, Class<?>> toolboxes() {
        return registry.getExternalToolboxes().stream()
            .collect(java.util.stream.Collectors.toMap(AIToolboxDescriptor::getToolboxId, Object::getClass));
    }

    private static String secret() throws Exception {
        return DBSSecretController.getGlobalSecretController().getPrivateSecretValue(SECRET_KEY);
    }

    @Test
    void readsConfiguration() throws Exception {
        // Read by the registry plugin.xml names, at start
        assertInstanceOf(AIToolboxRegistryPro.class, registry);
        assertEquals(Map.of("web", AIToolboxExternalHttpDescriptor.class, "local", AIToolboxExternalStdioDescriptor.class,
            "odd", AIToolboxExternalHttpDescriptor.class), atStart);

        encrypt(false);
        // Without the mcpServers wrapper the top-level entries are the servers, and n is skipped
        // as it is not an object; saving fires the listener that reloads the registry.
        config.saveConfigurationFile("mcp.json", "{\"solo\": {\"type\": \"stdio\", \"command\": \"node\"}, \"n\": 1}");
        assertEquals(Map.of("solo", AIToolboxExternalStdioDescriptor.class), toolboxes());

        encrypt(true);
        DBSSecretController.getGlobalSecretController().setPrivateSecretValue(SECRET_KEY,
            "{\"mcpServers\": {\"hidden\": {\"url\": \"http://127.0.0.1:1/mcp\"}}}");
        // With encryption on, the secret wins and the plain file is ignored.
        config.saveConfigurationFile("mcp.json", "{\"plain\": {\"url\": \"http://127.0.0.1:1/mcp\"}}");
        assertEquals(Map.of("hidden", AIToolboxExternalHttpDescriptor.class), toolboxes());

        // With no secret the file is read again, even while encryption is on.
        DBSSecretController.getGlobalSecretController().setPrivateSecretValue(SECRET_KEY, null);
        config.saveConfigurationFile("mcp.json", "{\"plain\": {\"url\": \"http://127.0.0.1:1/mcp\"}}");
        assertEquals(Map.of("plain", AIToolboxExternalHttpDescriptor.class), toolboxes());
        // The preference lives in the shared platform store, so it is reset for other tests.
        encrypt(false);
    }

    @Test
    void savesSettings() throws Exception {
        config.saveConfigurationFile("mcp.json", """
            {"web": {"url": "http://127.0.0.1:1/mcp", "headers": {"X-Key": "k"}, "timeout": 30}}""");
        AIToolboxDescriptor web = registry.getExternalToolboxes().getFirst();
        // Only external toolboxes are written; the internal one is left out.
        List<AIToolboxDescriptor> toSave = List.of(new AIToolboxInternalDescriptor("internal"), web);
        Map<String, Object> expected = Map.of("mcpServers", Map.of("web",
            Map.of("url", "http://127.0.0.1:1/mcp", "headers", Map.of("X-Key", "k"), "timeout", 30L)));

        encrypt(false);
        // A stale secret shows that a plain save clears it.
        DBSSecretController.getGlobalSecretController().setPrivateSecretValue(SECRET_KEY, "stale");
        ((AIToolboxRegistryPro) registry).saveToolboxSettings(toSave);
        assertEquals(expected, parse(config.loadConfigurationFile("mcp.json")));
        assertNull(secret());
        assertEquals(List.of("web"), registry.getExternalToolboxes().stream().map(AIToolboxDescriptor::getToolboxId).toList());

        encrypt(true);
        ((AIToolboxRegistryPro) registry).saveToolboxSettings(toSave);
        assertEquals(expected, parse(secret()));
        // An encrypted save keeps the servers in the secret and leaves an empty mcpServers map in
        // the file.
        assertEquals(Map.of("mcpServers", Map.of()), parse(config.loadConfigurationFile("mcp.json")));
        assertEquals(Map.of("web", AIToolboxExternalHttpDescriptor.class), toolboxes());
        encrypt(false);
    }

    private static Map<String, Object> parse(String json) {
        return JSONUtils.parseMap(JSONUtils.GSON, new java.io.StringReader(json));
    }
}
