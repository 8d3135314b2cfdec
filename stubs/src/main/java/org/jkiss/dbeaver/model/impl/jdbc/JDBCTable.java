// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/**
 * A table or view of a schema. Its rows are read with a SELECT over JDBC; its DDL is built from the
 * metadata.
 */
public class JDBCTable extends JDBCObject implements DBSEntity, DBSDataContainer, DBPScriptObject {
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
                    columns.add(new JDBCTableColumn(this, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        fullTypeName(rs, rs.getString("TYPE_NAME")), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, false));
                }
            }
            try (ResultSet rs = metaData.getPseudoColumns(schema.getCatalogName(), schemaPattern, tablePattern, null)) {
                while (rs.next()) {
                    columns.add(new JDBCTableColumn(this, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        fullTypeName(rs, JDBCType.valueOf(rs.getInt("DATA_TYPE")).getName()), "NO".equals(rs.getString("IS_NULLABLE")), true));
                }
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read columns of " + getName(), e);
        }
        return columns;
    }

    /**
     * The type name with the length of character and binary types and the precision and scale of
     * decimal types, from a column row of the metadata.
     */
    private static String fullTypeName(ResultSet rs, String typeName) throws SQLException {
        return switch (JDBCType.valueOf(rs.getInt("DATA_TYPE"))) {
            case CHAR, VARCHAR, NCHAR, NVARCHAR, BINARY, VARBINARY -> typeName + "(" + rs.getInt("COLUMN_SIZE") + ")";
            case DECIMAL, NUMERIC -> typeName + "(" + rs.getInt("COLUMN_SIZE") + ", " + rs.getInt("DECIMAL_DIGITS") + ")";
            default -> typeName;
        };
    }

    /**
     * CREATE TABLE with the visible columns, the primary key and the foreign keys, from the metadata.
     */
    @Override
    public String getObjectDefinitionText(DBRProgressMonitor monitor) throws DBException {
        List<String> lines = new ArrayList<>();
        for (JDBCTableColumn column : getAttributes(monitor)) {
            if (!column.isHidden()) {
                lines.add(DBUtils.getQuotedIdentifier(column.getName()) + " " + column.getFullTypeName() + (column.isRequired() ? " NOT NULL" : ""));
            }
        }
        JDBCSchema schema = (JDBCSchema) getParentObject();
        try {
            DatabaseMetaData metaData = dataSource.getMetaData();
            Map<Short, String> primaryKey = new TreeMap<>();
            try (ResultSet rs = metaData.getPrimaryKeys(schema.getCatalogName(), schema.getName(), getName())) {
                while (rs.next()) {
                    primaryKey.put(rs.getShort("KEY_SEQ"), DBUtils.getQuotedIdentifier(rs.getString("COLUMN_NAME")));
                }
            }
            if (!primaryKey.isEmpty()) {
                lines.add("PRIMARY KEY (" + String.join(", ", primaryKey.values()) + ")");
            }
            // One entry a key name; a key's rows come in KEY_SEQ order
            Map<String, String[]> foreignKeys = new LinkedHashMap<>();
            try (ResultSet rs = metaData.getImportedKeys(schema.getCatalogName(), schema.getName(), getName())) {
                while (rs.next()) {
                    String table = DBUtils.getQuotedIdentifier(rs.getString("PKTABLE_SCHEM")) + "." + DBUtils.getQuotedIdentifier(rs.getString("PKTABLE_NAME"));
                    String[] key = foreignKeys.get(rs.getString("FK_NAME") + table);
                    String column = DBUtils.getQuotedIdentifier(rs.getString("FKCOLUMN_NAME"));
                    String referenced = DBUtils.getQuotedIdentifier(rs.getString("PKCOLUMN_NAME"));
                    if (key == null) {
                        foreignKeys.put(rs.getString("FK_NAME") + table, new String[] {column, table, referenced});
                    } else {
                        key[0] += ", " + column;
                        key[2] += ", " + referenced;
                    }
                }
            }
            for (String[] key : foreignKeys.values()) {
                lines.add("FOREIGN KEY (" + key[0] + ") REFERENCES " + key[1] + " (" + key[2] + ")");
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read keys of " + getName(), e);
        }
        return "CREATE TABLE " + DBUtils.getObjectFullName(this, DBPEvaluationContext.DDL) + " (\n    " + String.join(",\n    ", lines) + "\n);";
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
        // This stub ignores the data filter, flags and fetch size, which DBeaver applies, and
        // always sends an OFFSET ? ROWS clause, where DBeaver limits rows in the dialect's own
        // way.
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
