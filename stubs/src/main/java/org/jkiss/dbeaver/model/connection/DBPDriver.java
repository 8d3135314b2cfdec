// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.connection;

/**
 * The driver a connection uses.
 */
public interface DBPDriver {
    String getFullName();
}
