// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Helpers of the database model.
 */
public class DBUtils {
    /**
     * Opens a session on the default context of the object's data source.
     */
    public static DBCSession openUtilSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return object.getDataSource().getDefaultInstance().getDefaultContext(monitor, true).openSession(monitor, task);
    }

    /**
     * @return the default execution context of the object's data source, or null while it is not connected
     */
    @Nullable
    public static DBCExecutionContext getDefaultContext(DBSObject object, boolean meta) {
        DBPDataSource dataSource = object.getDataSource();
        return dataSource == null ? null : dataSource.getDefaultInstance().getDefaultContext(new VoidProgressMonitor(), meta);
    }

    public static boolean isHiddenObject(Object object) {
        return object instanceof DBPHiddenObject hidden && hidden.isHidden();
    }

    /**
     * @return the object's name qualified by its catalog and schema; quoted where needed, except for the UI
     */
    public static String getObjectFullName(DBPNamedObject object, DBPEvaluationContext context) {
        if (!(object instanceof DBSObject dbsObject)) {
            return object.getName();
        }
        Deque<String> names = new ArrayDeque<>();
        for (DBSObject item = dbsObject; item != null && !(item instanceof DBPDataSource); item = item.getParentObject()) {
            names.addFirst(context == DBPEvaluationContext.UI ? item.getName() : getQuotedIdentifier(item.getName()));
        }
        return String.join(".", names);
    }

    /**
     * Quotes a name unless SQL would read it unquoted as itself (an upper-case plain identifier).
     */
    public static String getQuotedIdentifier(String name) {
        // This stub uses one fixed upper-case rule, while DBeaver asks the data source's SQL
        // dialect whether a name needs quotes.
        return name.matches("[A-Z_][A-Z0-9_]*") ? name : '"' + name.replace("\"", "\"\"") + '"';
    }
}
