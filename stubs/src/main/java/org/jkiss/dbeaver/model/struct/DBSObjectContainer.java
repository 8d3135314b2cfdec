// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An object holding other objects (a data source, catalog or schema).
 */
public interface DBSObjectContainer extends DBSObject {
    Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    /**
     * @return the type of the children this container holds
     */
    Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor);
}
