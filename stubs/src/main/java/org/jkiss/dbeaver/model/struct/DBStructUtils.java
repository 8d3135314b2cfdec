// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/**
 * Helpers of the database structure.
 */
public class DBStructUtils {
    /**
     * The tables of the object: those of a container (a connection's data source, a catalog, a
     * schema) at any depth, or the table itself. The list is typed as the caller keeps it.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T extends DBSObject> List<T> getRelatedDBSEntities(@NotNull DBRProgressMonitor monitor, @Nullable Object object) throws DBException {
        List<DBSEntity> entities = new ArrayList<>();
        collectEntities(monitor, object instanceof DBPDataSourceContainer container ? container.getDataSource() : object, entities);
        return (List<T>) entities;
    }

    private static void collectEntities(DBRProgressMonitor monitor, Object object, List<DBSEntity> entities) throws DBException {
        if (object instanceof DBSEntity entity) {
            entities.add(entity);
        } else if (object instanceof DBSObjectContainer container) {
            for (DBSObject child : container.getChildren(monitor)) {
                collectEntities(monitor, child, entities);
            }
        }
    }

    /**
     * @return the name of the schema the object is or lies in, or null
     */
    @Nullable
    public static String getObjectSchemaName(@NotNull DBSObject object) {
        for (DBSObject item = object; item != null; item = item.getParentObject()) {
            if (item instanceof DBSSchema) {
                return item.getName();
            }
        }
        return null;
    }

    /**
     * @return the name of the catalog the object is or lies in, or null
     */
    @Nullable
    public static String getObjectCatalogName(@NotNull DBSObject object) {
        for (DBSObject item = object; item != null; item = item.getParentObject()) {
            if (item instanceof DBSCatalog) {
                return item.getName();
            }
        }
        return null;
    }
}
