// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;

/**
 * A catalog of a JDBC data source.
 */
public class JDBCCatalog extends JDBCObject implements DBSCatalog {
    public JDBCCatalog(JDBCDataSource dataSource, String name) {
        super(dataSource, dataSource, name);
    }

    @Override
    public List<JDBCSchema> getChildren(DBRProgressMonitor monitor) throws DBException {
        return JDBCSchema.readSchemas(dataSource, this, getName());
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return JDBCSchema.class;
    }
}
