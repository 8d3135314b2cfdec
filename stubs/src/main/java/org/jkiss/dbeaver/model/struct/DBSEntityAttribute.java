// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.struct;

/**
 * A column of an entity.
 */
public interface DBSEntityAttribute extends DBSEntityElement {
    /**
     * @return the JDBC type code ({@link java.sql.Types})
     */
    int getTypeID();

    /**
     * @return the type as the database names it, with its length or precision, e.g. NUMERIC(10, 2)
     */
    String getFullTypeName();
}
