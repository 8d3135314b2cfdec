// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * Receives the rows a data container reads: start, each row, end.
 */
public interface DBDDataReceiver extends AutoCloseable {
    void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException;

    void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException;

    void fetchEnd(DBCSession session, DBCResultSet resultSet) throws DBCException;

    @Override
    void close() throws DBException;
}
