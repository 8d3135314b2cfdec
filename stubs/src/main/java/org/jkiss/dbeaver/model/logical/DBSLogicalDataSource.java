// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.logical;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * The data source a conversation with a model is about.
 */
public class DBSLogicalDataSource {
    private final DBPDataSourceContainer dataSourceContainer;

    public DBSLogicalDataSource(@NotNull DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
    }

    @NotNull
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }
}
