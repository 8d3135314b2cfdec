// Example start: does the host application's part of loading the AI plug-in, which is not available here.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Boots the stand-in host on the workspace folder named by {@code -Dai.workspace} (else a new
 * temporary one), loads plugin.xml, and prints what the plug-in registered and the AI preferences
 * in force.
 */
public class AIHostExample {
    private static final String[] PREFERENCES = {
        "ai.enableSuggestion", "ai.formatSqlQuery", "ai.sampleRowsCount", "ai.maxSampleRowsCount",
        "ai.joinRule", "ai.streamMode", "ai.useConstraints", "ai.useForeignKeys"
    };

    public static void main(String[] args) {
        DBPPlatform platform = DBWorkbench.getPlatform();
        System.out.println("Workspace: " + platform.getWorkspaceFolder());
        for (PluginContribution contribution : platform.getContributions("initializer")) {
            System.out.println("Registered initializer: " + contribution.get("class"));
        }
        DBPPreferenceStore store = platform.getPreferenceStore();
        for (String name : PREFERENCES) {
            System.out.println(name + "=" + store.getString(name));
        }
    }
}
