// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A configured connection: its settings, its driver, and its data source once connected. It is the
 * root object of its database model, so it has no parent.
 */
public interface DBPDataSourceContainer extends DBSObject {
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
    @Override
    DBPDataSource getDataSource();

    @Override
    default DBSObject getParentObject() {
        return null;
    }

    DBPDriver getDriver();
}
