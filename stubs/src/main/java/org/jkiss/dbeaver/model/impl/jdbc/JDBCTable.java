// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/**
 * A table or view of a schema. Its rows are read with a SELECT over JDBC.
 */
public class JDBCTable extends JDBCObject implements DBSEntity, DBSDataContainer {
    public JDBCTable(JDBCDataSource dataSource, JDBCSchema schema, String name) {
        super(dataSource, schema, name);
    }

    static String escape(JDBCDataSource dataSource, String name) throws SQLException {
        String escape = dataSource.getMetaData().getSearchStringEscape();
        return escape == null ? name : name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Visible columns come from {@link DatabaseMetaData#getColumns}, hidden ones (such as
     * invisible columns) from {@link DatabaseMetaData#getPseudoColumns}.
     */
    @Override
    public List<JDBCTableColumn> getAttributes(DBRProgressMonitor monitor) throws DBException {
        List<JDBCTableColumn> columns = new ArrayList<>();
        JDBCSchema schema = (JDBCSchema) getParentObject();
        try {
            DatabaseMetaData metaData = dataSource.getMetaData();
            String schemaPattern = escape(dataSource, schema.getName());
            String tablePattern = escape(dataSource, getName());
            try (ResultSet rs = metaData.getColumns(schema.getCatalogName(), schemaPattern, tablePattern, null)) {
                while (rs.next()) {
                    columns.add(new JDBCTableColumn(this, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), false));
                }
            }
            try (ResultSet rs = metaData.getPseudoColumns(schema.getCatalogName(), schemaPattern, tablePattern, null)) {
                while (rs.next()) {
                    columns.add(new JDBCTableColumn(this, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), true));
                }
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read columns of " + getName(), e);
        }
        return columns;
    }

    @Override
    public long readData(
        Object source,
        DBCSession session,
        DBDDataReceiver dataReceiver,
        Object dataFilter,
        long firstRow,
        long maxRows,
        long flags,
        int fetchSize
    ) throws DBCException {
        String query = "SELECT * FROM " + DBUtils.getObjectFullName(this, DBPEvaluationContext.DML) + " OFFSET ? ROWS";
        JDBCExecutionContext context = (JDBCExecutionContext) session.getExecutionContext();
        try (PreparedStatement statement = context.getConnection().prepareStatement(query)) {
            statement.setLong(1, firstRow);
            statement.setLargeMaxRows(maxRows);
            try (ResultSet rs = statement.executeQuery()) {
                JDBCResultSet resultSet = new JDBCResultSet(rs);
                dataReceiver.fetchStart(session, resultSet, firstRow, maxRows);
                long count = 0;
                while (rs.next() && !session.getProgressMonitor().isCanceled()) {
                    dataReceiver.fetchRow(session, resultSet);
                    count++;
                }
                dataReceiver.fetchEnd(session, resultSet);
                return count;
            }
        } catch (SQLException e) {
            throw new DBCException("Cannot read data of " + getName(), e);
        }
    }
}
