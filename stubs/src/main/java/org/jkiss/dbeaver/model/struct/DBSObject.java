// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPNamedObject;

/**
 * An object of the database model.
 */
public interface DBSObject extends DBPNamedObject {
    @Nullable
    DBSObject getParentObject();

    DBPDataSource getDataSource();
}
