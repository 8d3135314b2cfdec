// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A schema of a catalog or data source.
 */
public interface DBSSchema extends DBSObjectContainer {
}
