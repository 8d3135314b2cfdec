// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data;

/**
 * A column of the rows being read or exported.
 */
public abstract class DBDAttributeBinding {
    public abstract String getName();
}
