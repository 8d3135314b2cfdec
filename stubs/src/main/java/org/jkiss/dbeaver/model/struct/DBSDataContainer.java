// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * An object whose rows can be read.
 */
public interface DBSDataContainer extends DBSObject {
    /**
     * Reads rows from firstRow on, at most maxRows (all when 0), into the receiver.
     * The source and the data filter are not used here.
     *
     * @return the number of rows read
     */
    long readData(
        Object source,
        DBCSession session,
        DBDDataReceiver dataReceiver,
        Object dataFilter,
        long firstRow,
        long maxRows,
        long flags,
        int fetchSize
    ) throws DBCException;
}
