// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.local;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a result set, read into memory.
 */
public class CachedResultSet {
    private final String[] columnNames;
    private final List<Object[]> rows = new ArrayList<>();

    public CachedResultSet(ResultSet resultSet) throws SQLException {
        columnNames = new String[resultSet.getMetaData().getColumnCount()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = resultSet.getMetaData().getColumnLabel(i + 1);
        }
        while (resultSet.next()) {
            Object[] row = new Object[columnNames.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = resultSet.getObject(i + 1);
            }
            rows.add(row);
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String[] getColumnNames() {
        return columnNames.clone();
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
