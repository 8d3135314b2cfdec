// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/**
 * An execution context over one JDBC connection; its defaults are the connection's current
 * catalog and schema.
 */
public class JDBCExecutionContext implements DBCExecutionContext, DBCExecutionContextDefaults {
    private static final Log log = Log.getLog(JDBCExecutionContext.class);

    private final JDBCDataSource dataSource;
    private final String url;
    private Connection connection;

    public JDBCExecutionContext(JDBCDataSource dataSource, String url) throws DBException {
        this.dataSource = dataSource;
        this.url = url;
        reconnect();
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        try {
            return connection.isValid(1);
        } catch (SQLException e) {
            return false;
        }
    }

    public void reconnect() throws DBException {
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new DBException("Cannot connect to " + url, e);
        }
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return this;
    }

    @Override
    public DBCSession openSession(DBRProgressMonitor monitor, String task) {
        return new JDBCSession(this, monitor);
    }

    @Override
    public DBSCatalog getDefaultCatalog() {
        try {
            return dataSource.isOmitCatalog() || connection.getCatalog() == null ? null : new JDBCCatalog(dataSource, connection.getCatalog());
        } catch (SQLException e) {
            log.debug("Cannot read the current catalog", e);
            return null;
        }
    }

    @Override
    public DBSSchema getDefaultSchema() {
        try {
            String schemaName = connection.getSchema();
            if (schemaName == null) {
                return null;
            }
            DBSCatalog catalog = getDefaultCatalog();
            return new JDBCSchema(dataSource, catalog == null ? dataSource : catalog, schemaName);
        } catch (SQLException e) {
            log.debug("Cannot read the current schema", e);
            return null;
        }
    }
}
