// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Answers a conversation through the engine of an AI configuration.
 */
public interface AIAssistant {
    /**
     * @param functionContext the database context and prompt the answer is about, and what the
     *                        model's function calls run with
     */
    @NotNull
    AIAssistantResponse generateText(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIConfigurationProfile configuration,
        @NotNull AIFunctionContext functionContext,
        @NotNull List<AIMessage> messages
    ) throws DBException;
}
