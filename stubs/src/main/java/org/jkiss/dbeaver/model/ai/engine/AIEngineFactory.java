// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;

/**
 * Creates an engine from its settings in the registry. The host creates a factory through its
 * constructor taking the registry.
 */
public abstract class AIEngineFactory<ENGINE extends BaseCompletionEngine<?>> {
    protected final AISettingsRegistry registry;

    protected AIEngineFactory(@NotNull AISettingsRegistry registry) {
        this.registry = registry;
    }

    @NotNull
    protected abstract ENGINE createEngine() throws DBException;

    /**
     * What the host calls: a new engine on the current settings.
     */
    @NotNull
    public final ENGINE create() throws DBException {
        return createEngine();
    }
}
