// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.preferences;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Preference store: defaults set by initializers, and the user's values kept in a properties file.
 * A saved value wins over its default.
 */
public class DBPPreferenceStore {
    private final Path file;
    private final Properties defaults = new Properties();
    private final Properties values = new Properties();

    public DBPPreferenceStore(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read preferences " + file, e);
            }
        }
    }

    public boolean contains(String name) {
        return values.containsKey(name) || defaults.containsKey(name);
    }

    public String getString(String name) {
        return values.getProperty(name, defaults.getProperty(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public int getInt(String name) {
        String value = getString(name);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String name) {
        String value = getString(name);
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setDefault(String name, Object value) {
        defaults.setProperty(name, String.valueOf(value));
    }

    public void setValue(String name, Object value) {
        values.setProperty(name, String.valueOf(value));
    }

    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            values.store(writer, null);
        }
    }
}
