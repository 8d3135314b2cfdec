// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * What a function runs with: the progress monitor and the database context, when there is one.
 */
public class AIFunctionContext {
    private final DBRProgressMonitor monitor;
    private final AIDatabaseContext context;

    public AIFunctionContext(DBRProgressMonitor monitor, AIDatabaseContext context) {
        this.monitor = monitor;
        this.context = context;
    }

    public DBRProgressMonitor getMonitor() {
        return monitor;
    }

    public AIDatabaseContext getContext() {
        return context;
    }
}
