package com.renritor.model.ai.prompt;

import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/**
 * Prompt that asks to fix a failing SQL query, with fix instructions always added after the
 * general rules.
 */
public class AIPromptFixSqlError extends AIPromptAbstract {
    public static final String[] SQL_FIX_INSTRUCTIONS = {
        "Help users to fix errors in SQL queries.",
        "Generate correct query following the main idea of original query."
    };
    public static final String AI_FIX_ERROR_GENERATOR_ID = "sql-fix";

    /**
     * Query first, then error message, in the order of the %s placeholders; the displayed text has
     * no extra guidance.
     */
    public static AIMessage createErrorExplainMessage(String errorMessage, String query) {
        String displayMessage = ("Please explain what is wrong with the following SQL query and suggest a fix for the error:\n" +
            "```sql\n%s\n```\n" +
            "The error message is:\n" +
            "```\n%s\n```\n").formatted(query, errorMessage);

        // The brevity and executable-query guidance is sent to the model but kept out of the
        // displayed message.
        String message = displayMessage + "\nKeep the answer simple and straightforward; don't need to explain the error in details. Don't provide partial queries that can't be directly executed.";
        return AIMessage.userAutoMessage(message, displayMessage);
    }

    @Override
    public String generatorId() {
        return AI_FIX_ERROR_GENERATOR_ID;
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        DBSLogicalDataSource dataSource = context == null ? null : context.getDataSource();
        addInstructions(AIPromptUtils.createGeneralRulesInstructions())
            .addInstructions(SQL_FIX_INSTRUCTIONS);
        if (dataSource != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(dataSource))
                .addInstructions(AIPromptUtils.createGenerateQueryInstructions(dataSource));
        }
        // SQL output formats are added even when no data source is known.
        addOutputFormats(AIPromptUtils.SQL_OUTPUT_FORMATS);
    }

}
