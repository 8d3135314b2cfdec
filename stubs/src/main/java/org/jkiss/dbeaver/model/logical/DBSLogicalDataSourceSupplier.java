// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.logical;

/**
 * Something a logical data source comes from, such as an editor.
 */
public interface DBSLogicalDataSourceSupplier {
}
