package com.renritor.model.ai.prompt;

import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/**
 * Prompt that asks for a short overview of a query, using the current data source when one exists.
 */
public class AIPromptExplainSqlQuery extends AIPromptAbstract {
    public static final String AI_QUERY_EXPLAIN_GENERATOR_ID = "sql-explain";

    /**
     * The overview hint is sent to the model but not shown; the second argument is the displayed
     * text.
     */
    public static AIMessage createExplainQueryMessage(String query) {
        String prompt = "Explain the following query:\n" +
            "```sql\n%s\n```".formatted(query);
        return AIMessage.userAutoMessage(prompt + "\nProvide some basic overview, but without going into fine details.",
            prompt);
    }

    @Override
    public String generatorId() {
        return AI_QUERY_EXPLAIN_GENERATOR_ID;
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        // Without a context or data source, only the general rules are added, and no output
        // formats are added in any case.
        DBSLogicalDataSource dataSource = context == null ? null : context.getDataSource();
        addInstructions(AIPromptUtils.createGeneralRulesInstructions());
        if (dataSource != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(dataSource))
                .addInstructions(AIPromptUtils.createGenerateQueryInstructions(dataSource));
        }
    }

}
