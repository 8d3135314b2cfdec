// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

/**
 * Rows of a query, read one at a time; values are those of the current row.
 */
public interface DBCResultSet {
    DBCResultSetMetaData getMeta();

    Object getAttributeValue(String name) throws DBCException;
}
