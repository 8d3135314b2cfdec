// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/**
 * The current catalog and schema of an execution context.
 */
public interface DBCExecutionContextDefaults {
    @Nullable
    DBSCatalog getDefaultCatalog();

    @Nullable
    DBSSchema getDefaultSchema();
}
