// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Older form of a settings SerDe, whose serialize takes the older settings type.
 */
public interface AIEngineSettingsSerDe<SETTINGS extends AIEngineSettings>
    extends org.jkiss.dbeaver.model.ai.engine.AIEngineSettingsSerDe<SETTINGS> {

    JsonObject serialize(AIEngineSettings settings, Gson gson);

    @Override
    default JsonObject serialize(org.jkiss.dbeaver.model.ai.engine.AIEngineSettings settings, Gson gson) {
        return serialize((AIEngineSettings) settings, gson);
    }
}
