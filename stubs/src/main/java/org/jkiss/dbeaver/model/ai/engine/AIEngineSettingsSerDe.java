// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Reads and writes one engine's block of the AI settings file.
 */
public interface AIEngineSettingsSerDe<SETTINGS extends AIEngineSettings> {
    /**
     * The engine id whose block this SerDe handles.
     */
    @NotNull
    String getId();

    @NotNull
    JsonObject serialize(@NotNull AIEngineSettings settings, Gson gson);

    /**
     * @param json the engine's block, or null when the file has none: then the defaults
     */
    @NotNull
    SETTINGS deserialize(@Nullable JsonObject json, Gson gson);
}
