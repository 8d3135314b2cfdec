// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.sql;

/**
 * The SQL dialect of a data source.
 */
public interface SQLDialect {
    String getDialectName();
}
