// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import org.jkiss.code.Nullable;

/**
 * What the driver tells of the database.
 */
public interface DBPDataSourceInfo {
    /**
     * @return the driver's word for a catalog, or null when the data source has no catalogs
     */
    @Nullable
    String getCatalogTerm();
}
