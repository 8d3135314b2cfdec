// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A catalog (database) of a data source.
 */
public interface DBSCatalog extends DBSObjectContainer {
}
