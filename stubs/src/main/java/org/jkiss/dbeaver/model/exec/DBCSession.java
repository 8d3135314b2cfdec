// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * One task's use of an execution context.
 */
public interface DBCSession extends AutoCloseable {
    DBCExecutionContext getExecutionContext();

    DBRProgressMonitor getProgressMonitor();

    @Override
    void close();
}
