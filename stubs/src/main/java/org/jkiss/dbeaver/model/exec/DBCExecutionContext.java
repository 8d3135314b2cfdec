// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An open connection context of a data source.
 */
public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    /**
     * @return the catalog and schema this context works in
     */
    DBCExecutionContextDefaults getContextDefaults();

    DBCSession openSession(DBRProgressMonitor monitor, String task);
}
