// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.Map;

import org.jkiss.dbeaver.DBException;

/**
 * A function a model may call.
 */
public interface AIFunction {
    AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> parameters) throws DBException;
}
