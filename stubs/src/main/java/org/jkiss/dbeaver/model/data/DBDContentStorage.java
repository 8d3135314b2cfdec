// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data;

/**
 * Binary or large content of a value.
 */
public interface DBDContentStorage {
}
