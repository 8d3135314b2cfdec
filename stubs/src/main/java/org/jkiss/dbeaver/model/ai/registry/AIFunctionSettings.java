// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Function settings, read from the preference store: whether the MCP configuration is kept
 * encrypted, and which toolboxes are enabled (all unless switched off).
 */
public class AIFunctionSettings {
    public static final String PREF_MCP_CONFIG_ENCRYPTED = "ai.mcp.configEncrypted";
    public static final String PREF_TOOLBOX_ENABLED = "ai.toolbox.%s.enabled";

    private final DBPPreferenceStore store;

    public AIFunctionSettings(DBPPreferenceStore store) {
        this.store = store;
    }

    public boolean isMcpConfigEncrypted() {
        return store.getBoolean(PREF_MCP_CONFIG_ENCRYPTED);
    }

    public ToolboxSettings getToolboxSettings(AIToolbox toolbox) {
        String name = PREF_TOOLBOX_ENABLED.formatted(toolbox.getToolboxId());
        return new ToolboxSettings(!store.contains(name) || store.getBoolean(name));
    }

    public record ToolboxSettings(boolean isEnabled) {
    }
}
