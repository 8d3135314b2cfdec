// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

/**
 * A data source over one JDBC connection (its default context), opened from the container's URL.
 * Its children are the catalogs, or the schemas when the container omits catalogs; the model is
 * read from {@link DatabaseMetaData} on every call.
 */
public class JDBCDataSource implements DBPDataSource, DBSObjectContainer, DBSInstance {
    private final DBPDataSourceContainer container;
    private final boolean omitCatalog;
    private final JDBCExecutionContext defaultContext;
    private final DBPDataSourceInfo info;
    private final SQLDialect dialect;

    public JDBCDataSource(@NotNull DBPDataSourceContainer container) throws DBException {
        this.container = container;
        this.omitCatalog = CommonUtils.toBoolean(container.getSetting(DBPDataSourceContainer.SETTING_OMIT_CATALOG));
        this.defaultContext = new JDBCExecutionContext(this, container.getSetting(DBPDataSourceContainer.SETTING_URL));
        try {
            String catalogTerm = getMetaData().getCatalogTerm();
            String term = omitCatalog || CommonUtils.isEmpty(catalogTerm) ? null : catalogTerm;
            this.info = () -> term;
            String productName = getMetaData().getDatabaseProductName();
            this.dialect = () -> productName;
        } catch (SQLException e) {
            throw new DBException("Cannot read database metadata", e);
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return defaultContext.getConnection().getMetaData();
    }

    boolean isOmitCatalog() {
        return omitCatalog;
    }

    @NotNull
    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @NotNull
    @Override
    public DBPDataSourceInfo getInfo() {
        return info;
    }

    /**
     * The dialect is named after the database product, as the driver reports it.
     */
    @NotNull
    @Override
    public SQLDialect getSQLDialect() {
        return dialect;
    }

    @NotNull
    @Override
    public DBSInstance getDefaultInstance() {
        return this;
    }

    /**
     * Both arguments are ignored here, so metadata reads share the one connection. In the
     * platform, `meta` asks for the metadata context, which can be a separate connection.
     */
    @Override
    public DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return defaultContext;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public List<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException {
        if (omitCatalog) {
            return JDBCSchema.readSchemas(this, this, null);
        }
        List<JDBCCatalog> catalogs = new ArrayList<>();
        try (ResultSet rs = getMetaData().getCatalogs()) {
            while (rs.next()) {
                catalogs.add(new JDBCCatalog(this, rs.getString("TABLE_CAT")));
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read catalogs", e);
        }
        return catalogs;
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return omitCatalog ? JDBCSchema.class : JDBCCatalog.class;
    }

    @Override
    public String toString() {
        return getName();
    }
}
