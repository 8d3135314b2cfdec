// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
