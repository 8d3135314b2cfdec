// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

/**
 * One column of a result set.
 */
public interface DBCAttributeMetaData {
    String getName();

    /**
     * @return the JDBC type code ({@link java.sql.Types})
     */
    int getTypeID();
}
