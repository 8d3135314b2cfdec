package com.renritor.model.ai.prompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIConstants;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.impl.local.CachedResultSet;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/**
 * Prompt that asks for an explanation of a query's execution plan; the plan, when set, is rendered
 * into the instructions as raw text.
 */
public class AIPromptExplainSqlExecutionPlan extends AIPromptAbstract
{
    public static final String AI_EXECUTION_PLAN_EXPLAIN_GENERATOR_ID = "sql-plan-explain";
    private final static Log log = Log.getLog(AIPromptExplainSqlExecutionPlan.class);

    /**
     * The first argument is what is sent and the second is what is displayed, so the performance
     * hints are sent but not shown.
     */
    public static AIMessage createExplainQueryPlanMessage(String query) {
        String prompt = "Explain SQL execution plan for the following query:\n" +
            "```sql\n%s\n```".formatted(query);
        return AIMessage.userAutoMessage(prompt + "\nProvide execution flow information (but without too many details). Highlight hotspots. Provide hints how to improve query performance",
            prompt);
    }

    @Override
    public String generatorId() {
        return AI_EXECUTION_PLAN_EXPLAIN_GENERATOR_ID;
    }

    @Override
    public boolean hasFeature(String featureName) {
        // The only feature reported is "fullDDL", which matches the full-DDL schema options set in
        // configureDatabaseContext.
        return featureName.equals("fullDDL");
    }

    @Override
    public AIDatabaseContext.Builder configureDatabaseContext(AIDatabaseContext.Builder contextBuilder) {
        // Scope is always the current database, whatever the caller set before.
        return contextBuilder
            .setScope(AIDatabaseScope.CURRENT_DATABASE)
            .setSchemaGenerationOptions(AISchemaGenerationOptions.builder()
                .withSendFullDDL(true)
                .build());
    }

    /**
     * May be null; then no plan text is added and only the general instructions are produced.
     */
    private DBCPlan plan;

    public AIPromptExplainSqlExecutionPlan() {
    }

    public AIPromptExplainSqlExecutionPlan(DBCPlan plan) {
        this.plan = plan;
    }

    public void setPlan(DBCPlan plan) {
        this.plan = plan;
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        DBSLogicalDataSource dataSource = context == null ? null : context.getDataSource();
        addInstructions(AIPromptUtils.createGeneralRulesInstructions());

        if (dataSource != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(dataSource))
                .addInstructions(createExplainQueryPlanInstructions(dataSource));
        }
        addOutputFormats(AIPromptUtils.SQL_OUTPUT_FORMATS);
    }

    private static final boolean SHOW_PLAN_QUERY = false;

    /**
     * Reads the plan field, so setPlan must be called before the prompt is initialized for the
     * plan to be included.
     */
    public String[] createExplainQueryPlanInstructions(DBSLogicalDataSource dataSource) {
        List<String> instructions = new ArrayList<>();
        instructions.add("Explain SQL execution plan for provided queries.");
        instructions.add("Provide execution flow information (but without too many details).");
        instructions.add("Highlight hotspots.");
        instructions.add("Provide hints how to improve query performance.");
        instructions.add("Do not give general advices. Return only hints related to the provided database and the execution plan.");
        instructions.add("To get information about table(s) indexes, storage information, etc use tool '" + AIConstants.AI_TOOL_GET_TABLE_DETAILS + "'.");
        instructions.add("Before giving advices take into consideration DDL in the provided database snapshot.");
        instructions.add("If performance is bad then do not give generic performance hints. Propose how exactly the original query can be modified to improve performance. Provide fixed queries if needed.");
        instructions.add("Do not ask to read table data, rely only on database schema and plan.");
        instructions.add("In case of database system tables/views you may assume their structure knowing the target database server information.");
        if (plan != null) {
            StringBuilder planText = new StringBuilder();
            String formatName = "plain text";
            // formatName stays "plain text" for NONE and RESULT_SET (a pipe-delimited table); the
            // other text-based formats report their enum name.
            switch (plan.getPlanSourceDataFormat()) {
                case NONE: {
                    // An empty map is passed as the node-loading options.
                    List<? extends DBCPlanNode> planNodes = plan.getPlanNodes(Map.of());
                    for (DBCPlanNode node : planNodes) {
                        // Each node goes on a line of its own, its nested nodes below it.
                        printPlanNodeText(node, 0, planText);
                    }
                    break;
                }
                case TEXT:
                case JSON:
                case XML: {
                    Object sourceData = plan.getPlanSourceData();
                    if (sourceData != null) {
                        planText.append(sourceData);
                    }
                    formatName = plan.getPlanSourceDataFormat().name();
                    break;
                }
                case RESULT_SET: {
                    Object sourceData = plan.getPlanSourceData();
                    // A single result set is wrapped in a list so that both shapes go through the
                    // same loop.
                    if (sourceData instanceof CachedResultSet resultSet) {
                        sourceData = List.of(resultSet);
                    }
                    if (sourceData instanceof Collection<?> collection) {
                        for (Object sourceItem : collection) {
                            if (sourceItem instanceof CachedResultSet itemResultSet) {
                                printCachedResultSet(itemResultSet, planText);
                            }
                        }
                    }
                    break;
                }
            }

            // Every format, even with empty text, adds the raw plan instruction.
            instructions.add("Raw execution plan in " + formatName + " format:\n" + planText);
        }
        return instructions.toArray(new String[0]);
    }

    /**
     * Renders a pipe-delimited table; each column is at least 3 wide and wide enough for its
     * header.
     */
    private void printCachedResultSet(CachedResultSet resultSet, StringBuilder text) {
        int columnCount = resultSet.getColumnCount();
        int[] colWidths = new int[columnCount];
        Arrays.fill(colWidths, 3);

        String[] columnNames = resultSet.getColumnNames();

        for (int i = 0; i < columnCount; i++) {
            String columnName = columnNames[i];
            colWidths[i] = Math.max(colWidths[i], columnName.length());
        }
        for (Object[] row : resultSet.getRows()) {
            // Loops over row.length, so a row longer than the column count would index past
            // colWidths.
            for (int i = 0; i < row.length; i++) {
                Object cell = row[i];
                String cellText = cell == null ? "" : cell.toString();
                int cellLength = cellText.length();
                // Long cells count as at most 64 for width, but they are printed in full below, so
                // those rows run past the column border.
                if (cellLength > 64) {
                    cellLength = 64;
                }
                colWidths[i] = Math.max(colWidths[i], cellLength);
            }
        }

        // One leading border plus each width and its trailing pipe; widths 3 and 5 give 1 + 4 + 6
        // = 11.
        int rowWidth = 1;
        for (int colWidth : colWidths) {
            rowWidth += colWidth + 1;
        }

        text.append('|');
        for (int i = 0; i < columnCount; i++) {
            String columnName = columnNames[i];
            text.append(columnName);
            if (columnName.length() < colWidths[i]) {
                text.append(" ".repeat(colWidths[i] - columnName.length()));
            }
            text.append("|");
        }
        text.append('\n');
        text.append("-".repeat(rowWidth));
        text.append('\n');
        for (Object[] row : resultSet.getRows()) {
            text.append('|');
            for (int i = 0; i < row.length; i++) {
                Object cell = row[i];
                String cellText = cell == null ? "" : cell.toString();
                text.append(cellText);
                if (cellText.length() < colWidths[i]) {
                    text.append(" ".repeat(colWidths[i] - cellText.length()));
                }
                text.append('|');
            }
            text.append('\n');
        }
    }

    private void printPlanNodeText(DBCPlanNode node, int indent, StringBuilder planText) {
        // Nested nodes are indented one tab deeper than their parent.
        planText.append("\t".repeat(indent)).append(node).append('\n');
        for (DBCPlanNode nested : node.getNested()) {
            printPlanNodeText(nested, indent + 1, planText);
        }
    }
}
