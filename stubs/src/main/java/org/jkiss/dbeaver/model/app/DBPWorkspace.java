// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

/**
 * The user's workspace: the folder the platform keeps its settings in.
 */
public interface DBPWorkspace {
    Path getAbsolutePath();
}
