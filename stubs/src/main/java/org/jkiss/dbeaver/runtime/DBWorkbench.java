// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * Boots the platform on first use: on the workspace folder named by the system property
 * {@code ai.workspace}, else on a new temporary folder; then loads the plug-in's plugin.xml.
 */
public class DBWorkbench {
    public static final String WORKSPACE_PROPERTY = "ai.workspace";

    private static DBPPlatform platform;

    public static synchronized DBPPlatform getPlatform() {
        if (platform == null) {
            try {
                String folder = System.getProperty(WORKSPACE_PROPERTY);
                Path workspace = folder == null ? Files.createTempDirectory("ai-workspace") : Path.of(folder);
                platform = new DBPPlatform(workspace);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            platform.loadPlugin();
        }
        return platform;
    }
}
