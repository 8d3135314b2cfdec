// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    boolean isCanceled();
}
