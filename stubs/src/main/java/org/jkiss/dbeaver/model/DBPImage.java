// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

/**
 * An icon.
 */
public interface DBPImage {
}
