// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An object whose definition (DDL) can be written out.
 */
public interface DBPScriptObject {
    String getObjectDefinitionText(DBRProgressMonitor monitor) throws DBException;
}
