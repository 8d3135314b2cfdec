// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.functions;

import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionVerifier;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A function that lists the names of one kind of the data source's structure objects.
 */
public abstract class ListStructNamesFunction implements AIFunction, AIFunctionVerifier {
    /**
     * @return whether the context's data source holds children of the given type
     */
    protected boolean isChildTypeSupported(AIFunctionContext context, Class<? extends DBSObject> childType) {
        AIDatabaseContext databaseContext = context.getContext();
        if (databaseContext == null || databaseContext.getExecutionContext() == null
            || !(databaseContext.getExecutionContext().getDataSource() instanceof DBSObjectContainer container)) {
            return false;
        }
        return childType.isAssignableFrom(container.getPrimaryChildType(context.getMonitor()));
    }
}
