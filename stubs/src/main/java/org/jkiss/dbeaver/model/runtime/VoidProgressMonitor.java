// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor implements DBRProgressMonitor {
    @Override
    public boolean isCanceled() {
        return false;
    }
}
