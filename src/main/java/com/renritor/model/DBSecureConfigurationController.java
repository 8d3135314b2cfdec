package com.renritor.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

/**
 * A configuration controller that also keeps configuration files in secure storage.
 * The host hands in a controller implementing it where it has such storage.
 */
public interface DBSecureConfigurationController {

    /**
     * @return the secure copy's content, or null when there is none
     */
    @Nullable
    String loadSecureConfigurationFile(@NotNull String name) throws DBException;

    /**
     * Stores the content as the secure copy; empty content clears it.
     */
    void saveSecureConfigurationFile(@NotNull String name, @NotNull String content) throws DBException;
}
