// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;

/**
 * Named configuration files kept in the workspace's config folder; saving one runs its
 * {@link WorkspaceConfigEventManager} listeners.
 */
public class DBConfigurationController {
    private final Path folder;

    public DBConfigurationController(Path folder) {
        this.folder = folder;
    }

    /**
     * @return the file's text, or null when there is no such file
     */
    public String loadConfigurationFile(String name) throws DBException {
        Path file = folder.resolve(name);
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new DBException("Cannot read configuration " + name, e);
        }
    }

    public void saveConfigurationFile(String name, String content) throws DBException {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(name), content);
        } catch (IOException e) {
            throw new DBException("Cannot save configuration " + name, e);
        }
        WorkspaceConfigEventManager.fireConfigChangedEvent(name);
    }
}
