// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSInstance;

/**
 * A connected data source.
 */
public interface DBPDataSource {
    @NotNull
    DBPDataSourceContainer getContainer();

    @NotNull
    DBPDataSourceInfo getInfo();

    @NotNull
    DBSInstance getDefaultInstance();

    @NotNull
    SQLDialect getSQLDialect();
}
