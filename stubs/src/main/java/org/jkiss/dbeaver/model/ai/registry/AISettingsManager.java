// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AISettings;

/**
 * Where callers get the AI settings in force.
 */
public class AISettingsManager {
    @NotNull
    public static AISettings getStaticSettings() throws DBException {
        return AISettingsRegistry.getInstance().getSettings();
    }
}
