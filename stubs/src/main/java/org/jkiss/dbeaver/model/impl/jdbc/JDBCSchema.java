// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/**
 * A schema of a catalog, or of the data source itself when it omits catalogs.
 */
public class JDBCSchema extends JDBCObject implements DBSSchema {
    public JDBCSchema(JDBCDataSource dataSource, DBSObject parent, String name) {
        super(dataSource, parent, name);
    }

    static List<JDBCSchema> readSchemas(JDBCDataSource dataSource, DBSObject parent, @Nullable String catalogName) throws DBException {
        List<JDBCSchema> schemas = new ArrayList<>();
        try (ResultSet rs = dataSource.getMetaData().getSchemas(catalogName, null)) {
            while (rs.next()) {
                schemas.add(new JDBCSchema(dataSource, parent, rs.getString("TABLE_SCHEM")));
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read schemas", e);
        }
        return schemas;
    }

    /**
     * @return the catalog name for metadata calls, null when catalogs are omitted
     */
    @Nullable
    String getCatalogName() {
        return getParentObject() instanceof JDBCCatalog catalog ? catalog.getName() : null;
    }

    @Override
    public List<JDBCTable> getChildren(DBRProgressMonitor monitor) throws DBException {
        List<JDBCTable> tables = new ArrayList<>();
        try (ResultSet rs = dataSource.getMetaData().getTables(getCatalogName(), JDBCTable.escape(dataSource, getName()), null, null)) {
            while (rs.next()) {
                tables.add(new JDBCTable(dataSource, this, rs.getString("TABLE_NAME")));
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read tables of " + getName(), e);
        }
        return tables;
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return JDBCTable.class;
    }
}
