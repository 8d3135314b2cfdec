// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

/**
 * An error while executing against a database.
 */
public class DBCException extends DBException {
    public DBCException(String message) {
        super(message);
    }

    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
