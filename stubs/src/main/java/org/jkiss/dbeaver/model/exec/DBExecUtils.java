// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRRunnableParametrized;

/**
 * Execution helpers.
 */
public class DBExecUtils {
    /**
     * Runs the task; when it fails because the data source's connection was lost, reconnects and
     * runs it once more.
     */
    public static <T> void tryExecuteRecover(T param, DBPDataSource dataSource, DBRRunnableParametrized<T> runnable) throws DBException {
        try {
            runnable.run(param);
        } catch (DBException e) {
            // This stub checks only whether the default connection is still valid. The platform's
            // helper works out from the exception itself whether the connection was lost.
            if (!(dataSource.getDefaultInstance().getDefaultContext(null, false) instanceof JDBCExecutionContext context)
                || context.isConnected()) {
                throw e;
            }
            context.reconnect();
            runnable.run(param);
        }
    }
}
