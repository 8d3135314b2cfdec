// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

import java.util.List;

/**
 * The columns of a result set.
 */
public interface DBCResultSetMetaData {
    List<? extends DBCAttributeMetaData> getAttributes();
}
