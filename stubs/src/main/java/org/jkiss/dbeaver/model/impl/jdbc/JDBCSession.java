// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A session on a JDBC execution context; the connection stays with the context.
 */
public class JDBCSession implements DBCSession {
    private final JDBCExecutionContext context;
    private final DBRProgressMonitor monitor;

    public JDBCSession(JDBCExecutionContext context, DBRProgressMonitor monitor) {
        this.context = context;
        this.monitor = monitor;
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        return context;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    @Override
    public void close() {
        // Nothing to release: statements are closed by their users, the connection by its context.
    }
}
