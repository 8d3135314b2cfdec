// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

/**
 * A part of an entity, such as a column.
 */
public interface DBSEntityElement extends DBSObject {
}
