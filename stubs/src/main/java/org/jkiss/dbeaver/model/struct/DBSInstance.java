// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A database instance of a data source, which owns the execution contexts.
 */
public interface DBSInstance {
    DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta);
}
