// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.logical;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * The data source a conversation with a model is about, with the catalog and schema it is in
 * when they are known.
 */
public class DBSLogicalDataSource {
    private final DBPDataSourceContainer dataSourceContainer;
    private String currentCatalog;
    private String currentSchema;

    public DBSLogicalDataSource(@NotNull DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
    }

    @NotNull
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    @Nullable
    public String getCurrentCatalog() {
        return currentCatalog;
    }

    public void setCurrentCatalog(@Nullable String currentCatalog) {
        this.currentCatalog = currentCatalog;
    }

    @Nullable
    public String getCurrentSchema() {
        return currentSchema;
    }

    public void setCurrentSchema(@Nullable String currentSchema) {
        this.currentSchema = currentSchema;
    }
}
