package com.renritor.model.ai.registry;

import com.renritor.model.DBSecureConfigurationController;
import com.renritor.model.ai.registry.mcp.McpClientFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.WorkspaceConfigEventManager;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxInternalDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * AI toolboxes registry.
 * Keeps information about all available AI functions
 */
public class AIToolboxRegistryPro extends AIToolboxRegistry {

    private static final Log log = Log.getLog(AIToolboxRegistryPro.class);

    public static final String MCP_CONFIG_FILE_NAME = "mcp.json";
    private static final String MCP_SECRET_KEY = "mcp/config";
    private static final String TAG_MCP_SERVERS = "mcpServers";
    private static final String EMPTY_MCP_CONFIG = "{\"mcpServers\":{}}";

    public AIToolboxRegistryPro() {
        // A change to mcp.json drops all external toolboxes and re-reads them from the current
        // configuration.
        WorkspaceConfigEventManager.addConfigChangedListener(MCP_CONFIG_FILE_NAME, event -> {
            externalToolboxes.clear();
            loadExternalToolboxes();
        });
    }

    public void saveToolboxSettings(@NotNull List<? extends AIToolbox> toolboxes) throws DBException {
        Map<String, Map<String, Object>> toolboxConfigurations = new LinkedHashMap<>();
        for (AIToolbox toolbox : toolboxes) {
            // Internal toolboxes are not persisted; only external servers go into the mcpServers
            // map.
            if (toolbox instanceof AIToolboxInternalDescriptor) {
                continue;
            }
            toolboxConfigurations.put(
                toolbox.getToolboxId(),
                new LinkedHashMap<>(toolbox.getToolboxSettings())
            );
        }

        Map<String, Object> root = new LinkedHashMap<>();
        root.put(TAG_MCP_SERVERS, new LinkedHashMap<>(toolboxConfigurations));
        String content = JSONUtils.PRETTY_GSON.toJson(root);

        boolean encrypted = getFunctionSettings().isMcpConfigEncrypted();
        // When encrypted, the full config goes to secure storage and the plain file keeps only an
        // empty mcpServers skeleton. Otherwise the file gets the content and the secure copy is
        // cleared so no stale server settings remain there.
        if (encrypted) {
            saveSecure(content);
            DBWorkbench.getPlatform().getConfigurationController().saveConfigurationFile(MCP_CONFIG_FILE_NAME, EMPTY_MCP_CONFIG);
        } else {
            DBWorkbench.getPlatform().getConfigurationController().saveConfigurationFile(MCP_CONFIG_FILE_NAME, content);
            clearSecure();
        }

        // The in-memory toolboxes are rebuilt from the same maps that were written, so they match
        // the saved configuration without re-reading it.
        List<AIToolboxDescriptor> externalToolboxes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : toolboxConfigurations.entrySet()) {
            externalToolboxes.add(createExternalToolbox(entry.getKey(), entry.getValue()));
        }
        updateExternalToolboxes(externalToolboxes);
    }

    private void saveSecure(@NotNull String content) throws DBException {
        DBConfigurationController cfgController = DBWorkbench.getPlatform().getConfigurationController();
        // A secure configuration controller is preferred. Otherwise the value goes to the global
        // secret controller under the same key.
        if (cfgController instanceof DBSecureConfigurationController scc) {
            scc.saveSecureConfigurationFile(MCP_SECRET_KEY, content);
        } else {
            DBSSecretController.getGlobalSecretController().setPrivateSecretValue(MCP_SECRET_KEY, content);
        }
    }

    private void clearSecure() {
        try {
            DBConfigurationController cfgController = DBWorkbench.getPlatform().getConfigurationController();
            if (cfgController instanceof DBSecureConfigurationController scc) {
                scc.saveSecureConfigurationFile(MCP_SECRET_KEY, "");
            } else {
                DBSSecretController.getGlobalSecretController().setPrivateSecretValue(MCP_SECRET_KEY, null);
            }
        } catch (Exception e) {
            // Clearing failures are only logged; the plain file has already been saved.
            log.debug("Could not clear secure MCP config: " + e.getMessage());
        }
    }

    @NotNull
    @Override
    protected List<AIToolboxDescriptor> readExternalToolboxes() throws DBException {
        String mcpConfig = null;
        // With encryption on, the secure copy is tried first. If it is empty or fails to load, the
        // plain file is used.
        if (getFunctionSettings().isMcpConfigEncrypted()) {
            mcpConfig = loadSecure();
        }
        if (CommonUtils.isEmpty(mcpConfig)){
            mcpConfig = DBWorkbench.getPlatform().getConfigurationController().loadConfigurationFile(MCP_CONFIG_FILE_NAME);
        }

        if (CommonUtils.isEmpty(mcpConfig)) {
            return super.readExternalToolboxes();
        }

        try (Reader configReader = new StringReader(mcpConfig)) {
            Map<String, Object> configuration = JSONUtils.parseMap(JSONUtils.GSON, configReader);
            Map<String, Object> servers;
            // Accepts both {"mcpServers": {"s1": {...}}} and a bare {"s1": {...}} map of servers.
            if (configuration.get(TAG_MCP_SERVERS) instanceof Map<?, ?> serversMap) {
                servers = (Map<String, Object>) serversMap;
            } else {
                servers = configuration;
            }

            List<AIToolboxDescriptor> toolboxes = new ArrayList<>();
            for (Map.Entry<String, ?> entry : servers.entrySet()) {
                String serverId = entry.getKey();
                // Entries whose value is not a JSON object are skipped silently.
                if (entry.getValue() instanceof Map<?, ?> serverMap) {
                    toolboxes.add(createExternalToolbox(serverId, (Map<String, Object>) serverMap));
                }
            }
            return toolboxes;
        } catch (IOException e) {
            throw new DBException("Error reading local mcp configuration", e);
        }
    }

    private String loadSecure() {
        try {
            DBConfigurationController cfgController = DBWorkbench.getPlatform().getConfigurationController();
            if (cfgController instanceof DBSecureConfigurationController scc) {
                return  scc.loadSecureConfigurationFile(MCP_SECRET_KEY);
            } else {
                return DBSSecretController.getGlobalSecretController().getPrivateSecretValue(MCP_SECRET_KEY);
            }
        } catch (Exception e) {
            // A load failure is treated as no secure config, so the caller falls back to the plain
            // file.
            log.error("Error loading secure MCP configuration", e);
            return null;
        }
    }

    private AIToolboxDescriptor createExternalToolbox(@NotNull String toolboxId, @NotNull Map<String, Object> configuration) {
        // A missing or unknown "type" yields HTTP; see McpTransport.fromId.
        String transport = JSONUtils.getString(configuration, "type");
        return switch (McpTransport.fromId(transport)) {
            case HTTP -> new AIToolboxExternalHttpDescriptor(new McpClientFactory(), this, toolboxId, configuration);
            case STDIO -> new AIToolboxExternalStdioDescriptor(this, toolboxId, configuration);
        };
    }
}
