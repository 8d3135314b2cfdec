// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * What a request and its functions run with: the progress monitor, the database context and the
 * prompt, when there are ones.
 */
public class AIFunctionContext {
    private final DBRProgressMonitor monitor;
    private final AIDatabaseContext context;
    private final AIPromptAbstract prompt;

    public AIFunctionContext(DBRProgressMonitor monitor, AIDatabaseContext context) {
        this(monitor, context, null);
    }

    public AIFunctionContext(DBRProgressMonitor monitor, AIDatabaseContext context, AIPromptAbstract prompt) {
        this.monitor = monitor;
        this.context = context;
        this.prompt = prompt;
    }

    public DBRProgressMonitor getMonitor() {
        return monitor;
    }

    public AIDatabaseContext getContext() {
        return context;
    }

    @Nullable
    public AIPromptAbstract getPrompt() {
        return prompt;
    }
}
