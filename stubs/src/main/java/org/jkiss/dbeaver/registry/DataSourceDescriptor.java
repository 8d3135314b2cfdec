// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.registry;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A connection configured by its settings ({@link #SETTING_URL} the JDBC URL,
 * {@link #SETTING_OMIT_CATALOG}); {@link #connect} opens its data source.
 */
public class DataSourceDescriptor implements DBPDataSourceContainer {
    private final String id;
    private final String name;
    private final Map<String, String> settings;
    private JDBCDataSource dataSource;

    public DataSourceDescriptor(@NotNull String id, @NotNull String name, @NotNull Map<String, String> settings) {
        this.id = id;
        this.name = name;
        this.settings = settings;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public synchronized JDBCDataSource getDataSource() {
        return dataSource;
    }

    public synchronized void connect(DBRProgressMonitor monitor) throws DBException {
        if (dataSource == null) {
            dataSource = new JDBCDataSource(this);
        }
    }
}
