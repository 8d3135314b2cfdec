// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.secret;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Secret values, kept in the workspace file {@code secrets.properties}.
 */
public class DBSSecretController {
    private static DBSSecretController globalController;

    private final Path file;

    private DBSSecretController(Path file) {
        this.file = file;
    }

    public static synchronized DBSSecretController getGlobalSecretController() {
        if (globalController == null) {
            globalController = new DBSSecretController(DBWorkbench.getPlatform().getWorkspaceFolder().resolve("secrets.properties"));
        }
        return globalController;
    }

    public synchronized String getPrivateSecretValue(String key) throws DBException {
        return load().getProperty(key);
    }

    /**
     * Stores the value under the key; null removes it.
     */
    public synchronized void setPrivateSecretValue(String key, String value) throws DBException {
        Properties secrets = load();
        if (value == null) {
            secrets.remove(key);
        } else {
            secrets.setProperty(key, value);
        }
        // Unlike DBeaver's secure storage, this stub writes secrets to a plain properties file on
        // every set.
        try (Writer writer = Files.newBufferedWriter(file)) {
            secrets.store(writer, null);
        } catch (IOException e) {
            throw new DBException("Cannot save secrets", e);
        }
    }

    private Properties load() throws DBException {
        Properties secrets = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                secrets.load(reader);
            } catch (IOException e) {
                throw new DBException("Cannot read secrets", e);
            }
        }
        return secrets;
    }
}
