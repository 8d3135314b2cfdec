// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A table or view.
 */
public interface DBSEntity extends DBSObject {
    /**
     * @return the columns as the database has them now, hidden ones included
     */
    List<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor) throws DBException;
}
