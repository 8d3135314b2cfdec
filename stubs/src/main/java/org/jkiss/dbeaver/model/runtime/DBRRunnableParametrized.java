// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

/**
 * A task that takes one parameter.
 */
@FunctionalInterface
public interface DBRRunnableParametrized<T> {
    void run(T param) throws DBException;
}
