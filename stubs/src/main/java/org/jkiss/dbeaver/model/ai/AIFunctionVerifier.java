// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * A function that decides for itself whether it applies in a context.
 */
public interface AIFunctionVerifier {
    enum FunctionState {
        APPLICABLE,
        NOT_APPLICABLE
    }

    FunctionState getFunctionState(AIFunctionContext context, AIFunctionDescriptor function);
}
