// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCResultSetMetaData;

/**
 * A JDBC result set with its columns.
 */
public class JDBCResultSet implements DBCResultSet, DBCResultSetMetaData {
    private final ResultSet resultSet;
    private final List<Column> attributes = new ArrayList<>();

    public JDBCResultSet(ResultSet resultSet) throws SQLException {
        this.resultSet = resultSet;
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            attributes.add(new Column(metaData.getColumnLabel(i), metaData.getColumnType(i)));
        }
    }

    @Override
    public DBCResultSetMetaData getMeta() {
        return this;
    }

    @Override
    public List<Column> getAttributes() {
        return attributes;
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        try {
            return resultSet.getObject(name);
        } catch (SQLException e) {
            throw new DBCException("Cannot read value of " + name, e);
        }
    }

    public record Column(String name, int typeID) implements DBCAttributeMetaData {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getTypeID() {
            return typeID;
        }
    }
}
