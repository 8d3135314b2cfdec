// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.util.Objects;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A named object of a JDBC data source. Objects are read anew on each call, so two objects are
 * equal when they have the same class, name and parent.
 */
public abstract class JDBCObject implements DBSObject {
    protected final JDBCDataSource dataSource;
    private final DBSObject parent;
    private final String name;

    protected JDBCObject(@NotNull JDBCDataSource dataSource, @NotNull DBSObject parent, @NotNull String name) {
        this.dataSource = dataSource;
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DBSObject getParentObject() {
        return parent;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
            && name.equals(((JDBCObject) obj).name) && parent.equals(((JDBCObject) obj).parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), name, parent);
    }

    @Override
    public String toString() {
        return name;
    }
}
