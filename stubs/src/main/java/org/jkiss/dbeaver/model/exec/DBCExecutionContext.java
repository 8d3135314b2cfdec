// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec;

/**
 * An open connection context of a data source.
 */
public interface DBCExecutionContext {
}
