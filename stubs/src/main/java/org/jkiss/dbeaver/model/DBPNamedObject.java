// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

/**
 * An object with a name.
 */
public interface DBPNamedObject {
    String getName();
}
