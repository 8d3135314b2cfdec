// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data;

/**
 * How values are turned into text.
 */
public enum DBDDisplayFormat {
    UI,
    EDIT,
    NATIVE
}
