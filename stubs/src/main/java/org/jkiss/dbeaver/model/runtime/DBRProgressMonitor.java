// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    boolean isCanceled();

    /**
     * Names the step now under way; a monitor that shows no progress ignores it.
     */
    default void subTask(String name) {
    }
}
