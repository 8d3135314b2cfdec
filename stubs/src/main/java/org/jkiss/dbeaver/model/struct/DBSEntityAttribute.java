// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

/**
 * A column of an entity.
 */
public interface DBSEntityAttribute extends DBSObject {
    /**
     * @return the JDBC type code ({@link java.sql.Types})
     */
    int getTypeID();
}
