// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

/**
 * An object the database keeps out of plain listings (such as an invisible column).
 */
public interface DBPHiddenObject {
    boolean isHidden();
}
