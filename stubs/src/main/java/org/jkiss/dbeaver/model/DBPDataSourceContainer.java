// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import org.jkiss.code.Nullable;

/**
 * A configured connection: its settings, and its data source once connected.
 */
public interface DBPDataSourceContainer {
    /** Setting: the JDBC URL. */
    String SETTING_URL = "url";
    /** Setting: "true" when the driver's catalogs are not used (schemas are the top level). */
    String SETTING_OMIT_CATALOG = "omitCatalog";

    String getId();

    String getName();

    @Nullable
    String getSetting(String name);

    /**
     * @return the data source, or null while not connected
     */
    @Nullable
    DBPDataSource getDataSource();
}
