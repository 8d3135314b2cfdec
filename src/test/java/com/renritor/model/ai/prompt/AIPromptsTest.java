package com.renritor.model.ai.prompt;

import static com.renritor.model.ai.AITestHost.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.AITestHost;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanSourceFormat;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCCatalog;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCPlan;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

class AIPromptsTest {
    static AIServiceStandIn service;
    static DataSourceDescriptor shop;
    static JDBCDataSource dataSource;
    static JDBCSchema schema;
    static DBCExecutionContext executionContext;

    @BeforeAll
    static void start() throws Exception {
        // Each rule pairs a prompt fragment with a reply. {CURSOR} marks where the cursor sits in
        // the query, and {{NO_COMPLETION}} is the reply meaning there is nothing to add.
        service = AITestHost.startService(
            Rule.reply("Describe table SHOP.PUBLIC.ORDERS and its connections.", "Orders belong to customers"),
            Rule.reply("WHERE {CURSOR}", "TOTAL > 10"),
            Rule.reply("FROM ORDERS{CURSOR}", "{{NO_COMPLETION}}"),
            Rule.reply("SELECT * {CURSOR}FROM", "FROM ORDERS WHERE ID = 10"));
        shop = AITestHost.createShop("Shop");
        dataSource = shop.getDataSource();
        // Tables built on this schema get catalog SHOP and schema PUBLIC, as the describe
        // assertions expect.
        schema = new JDBCSchema(dataSource, new JDBCCatalog(dataSource, "SHOP"), "PUBLIC");
        executionContext = DBUtils.getDefaultContext(dataSource, false);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    private static AIDatabaseContext context() {
        return new AIDatabaseContext.Builder(new DBSLogicalDataSource(shop)).setExecutionContext(executionContext).build();
    }

    /**
     * Sends one message through the default configuration, with the prompt carried in the function
     * context.
     */
    private static AIAssistantResponse ask(AIDatabaseContext context, AIPromptAbstract prompt, AIMessage message) throws DBException {
        return AIAssistantRegistry.getInstance().getAssistant(DBWorkbench.getPlatform().getWorkspace()).generateText(
            MONITOR, AISettingsManager.getStaticSettings().getDefaultConfiguration(), new AIFunctionContext(MONITOR, context, prompt), List.of(message));
    }

    @Test
    void explainQueryAndFixError() throws Exception {
        AIMessage explain = AIPromptExplainSqlQuery.createExplainQueryMessage("SELECT 1");
        assertEquals("Explain the following query:\n```sql\nSELECT 1\n```", explain.getDisplayMessage());
        // The content sent adds an instruction on top of the text shown to the user.
        assertEquals(explain.getDisplayMessage() + "\nProvide some basic overview, but without going into fine details.", explain.getContent());
        AIMessage fix = AIPromptFixSqlError.createErrorExplainMessage("Table NOPE not found", "SELECT * FROM NOPE");
        assertTrue(fix.getDisplayMessage().endsWith("```sql\nSELECT * FROM NOPE\n```\nThe error message is:\n```\nTable NOPE not found\n```\n"));
        assertTrue(fix.getContent().startsWith(fix.getDisplayMessage()) && fix.getContent().contains("Keep the answer simple"));
        // The stand-in echoes what was sent: the full text, not the shown one
        assertEquals(fix.getContent(), ask(context(), new AIPromptFixSqlError(), fix).getText());

        String general = AIPromptUtils.createGeneralRulesInstructions()[0];
        String dialect = "Generate SQL in the H2 dialect.";
        // Without a context there is no connection line, no dialect line and no output format
        // section.
        String explainAlone = new AIPromptExplainSqlQuery().build(null);
        assertTrue(explainAlone.contains(general) && !explainAlone.contains(dialect) && !explainAlone.contains("Output format"));
        String explainInShop = new AIPromptExplainSqlQuery().build(context());
        assertTrue(explainInShop.contains("The connection is 'Shop' to a H2 database.") && explainInShop.contains(dialect));
        String fixAlone = new AIPromptFixSqlError().build(null);
        // The fix prompt keeps its output formats even without a context.
        assertTrue(fixAlone.contains(AIPromptFixSqlError.SQL_FIX_INSTRUCTIONS[0]) && !fixAlone.contains(dialect)
            && fixAlone.contains(AIPromptUtils.SQL_OUTPUT_FORMATS[0]));
        assertTrue(new AIPromptFixSqlError().build(context()).contains(dialect));
    }

    @Test
    void planOfEveryFormatReachesTheInstructions() throws Exception {
        String query = "SELECT * FROM ORDERS WHERE TOTAL > 10";
        String text = (String) JDBCPlan.explain(executionContext, query, DBCPlanSourceFormat.TEXT).getPlanSourceData();
        assertTrue(text.contains("/* PUBLIC.ORDERS.tableScan */"), text);
        assertTrue(planPrompt(JDBCPlan.explain(executionContext, query, DBCPlanSourceFormat.TEXT)).contains("Raw execution plan in TEXT format:\n" + text));
        // NONE renders the plan nodes themselves, while RESULT_SET renders EXPLAIN's table with
        // its |PLAN header.
        String nodes = planPrompt(JDBCPlan.explain(executionContext, query, DBCPlanSourceFormat.NONE));
        // One node a line, nested nodes a tab deeper below their node
        assertTrue(nodes.contains("Raw execution plan in plain text format:\nSELECT\n\t")
            && nodes.contains("\nFROM \"PUBLIC\".\"ORDERS\"\n\t/* PUBLIC.ORDERS.tableScan */\nWHERE "), nodes);
        String table = planPrompt(JDBCPlan.explain(executionContext, query, DBCPlanSourceFormat.RESULT_SET));
        assertTrue(table.contains("Raw execution plan in plain text format:\n|PLAN") && table.contains("/* PUBLIC.ORDERS.tableScan */"), table);
        // JSON and XML plans are built by hand, because H2's EXPLAIN gives no JSON plan, as
        // asserted below.
        assertTrue(planPrompt(plan(DBCPlanSourceFormat.JSON, "{\"scan\":\"ORDERS\"}")).contains("Raw execution plan in JSON format:\n{\"scan\":\"ORDERS\"}"));
        assertTrue(planPrompt(plan(DBCPlanSourceFormat.XML, "<scan table=\"ORDERS\"/>")).contains("Raw execution plan in XML format:\n<scan table=\"ORDERS\"/>"));
        assertEquals("EXPLAIN gives no JSON plan",
            assertThrows(DBException.class, () -> JDBCPlan.explain(executionContext, query, DBCPlanSourceFormat.JSON)).getMessage());
    }

    private static String planPrompt(DBCPlan plan) {
        return new AIPromptExplainSqlExecutionPlan(plan).build(context());
    }

    private static DBCPlan plan(DBCPlanSourceFormat format, String source) {
        return new DBCPlan() {
            public DBCPlanSourceFormat getPlanSourceDataFormat() { return format; }
            public Object getPlanSourceData() { return source; }
            public List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options) { return List.of(); }
        };
    }

    @Test
    void describeObjects() throws Exception {
        JDBCTable orders = new JDBCTable(dataSource, schema, "ORDERS");
        // Describing ORDERS alone gives a CUSTOM scope. The list comparison is order-sensitive,
        // with CUSTOMERS ahead of ORDERS.
        AIDatabaseContext context = AIPromptObjectDescribe.createDatabaseContext(MONITOR, List.of(orders));
        assertEquals(AIDatabaseScope.CUSTOM, context.getScope());
        assertEquals(List.of(new JDBCTable(dataSource, schema, "CUSTOMERS"), orders), context.getCustomEntities());
        assertEquals("PUBLIC", context.getDataSource().getCurrentSchema());
        assertEquals("SHOP", context.getDataSource().getCurrentCatalog());
        JDBCSchema empty = new JDBCSchema(dataSource, schema.getParentObject(), "EMPTY");
        // A schema with no tables gives CURRENT_DATASOURCE instead of CUSTOM.
        assertEquals(AIDatabaseScope.CURRENT_DATASOURCE, AIPromptObjectDescribe.createDatabaseContext(MONITOR, List.of(empty)).getScope());
        JDBCDataSource other = AITestHost.createShop("Other").getDataSource();
        JDBCTable otherOrders = new JDBCTable(other, new JDBCSchema(other, new JDBCCatalog(other, "OTHER"), "PUBLIC"), "ORDERS");
        // An empty list, objects from two data sources, and a table mixed with a schema each fail
        // with their own message.
        assertEquals("Empty list of objects", describeError(List.of()));
        assertEquals("Object from different data sources cannot be described together", describeError(List.of(orders, otherOrders)));
        assertEquals("Object of different types cannot be described together", describeError(List.of(orders, schema)));

        AIPromptObjectDescribe prompt = new AIPromptObjectDescribe(null, List.of(orders));
        assertTrue(prompt.build(context).contains(AIPromptObjectDescribe.DESCRIBE_TABLE_INSTRUCTIONS[0]));
        AIMessage message = AIPromptObjectDescribe.createDescribeMessage(List.of(orders));
        assertEquals("Describe table SHOP.PUBLIC.ORDERS", message.getDisplayMessage());
        // The describe rule matches this message, so the reply comes back unchanged.
        assertEquals("Orders belong to customers", ask(context, prompt, message).getText());
    }

    private static String describeError(List<DBSObject> objects) {
        return assertThrows(DBException.class, () -> AIPromptObjectDescribe.createDatabaseContext(MONITOR, objects)).getMessage();
    }

    @Test
    void completionSuggestion() throws Exception {
        String where = "SELECT * FROM ORDERS WHERE ";
        // Cursor 27 is the end of the WHERE text. Until the transfer is confirmed, completion
        // fails.
        assertEquals("AI assistant disabled for Shop", assertThrows(DBException.class, () -> complete(where, 27)).getMessage());
        // Only the user's own setting confirms the transfer of the connection's metadata
        DBWorkbench.getPlatform().getPreferenceStore().setValue(AIContextSettingsDataSource.PREF_META_TRANSFER_CONFIRMED.formatted("Shop"), true);
        assertEquals("TOTAL > 10", complete(where, 27));
        // Cursor 20 is the end of "SELECT * FROM ORDERS". The rule there replies with the
        // no-completion marker, which becomes an empty string.
        assertEquals("", complete("SELECT * FROM ORDERS", 20), "the no-completion marker");
        // At cursor 9, just before FROM, the reply starts with the text after the cursor and is
        // dropped.
        assertEquals("", complete("SELECT * FROM ORDERS", 9), "a fragment repeating the text after the cursor");
    }

    private static String complete(String query, int cursor) throws DBException {
        return AIPromptSqlCompletion.readCompletionSuggestion(MONITOR, DBWorkbench.getPlatform().getWorkspace(), executionContext, query, cursor);
    }

    @Test
    void generatedQueryFormatting() {
        String answer = "Try:\n```sql\nselect id, total from orders where total > 10\n```";
        // The preference is read each time the answer is split, so switching it changes the next
        // result.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.formatSqlQuery", true);
        assertEquals("select\n  id,\n  total\nfrom\n  orders\nwhere\n  total > 10", code(answer));
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.formatSqlQuery", false);
        assertEquals("select id, total from orders where total > 10", code(answer));
    }

    private static String code(String answer) {
        MessageChunk[] chunks = AITextUtils.processAndSplitCompletion(
            MONITOR, context(), AIAssistantRegistry.getInstance().getDescriptor().createSqlFormatter(), answer);
        // Text before the fence becomes its own chunk without the newline, and the fence lines are
        // not part of the code chunk.
        assertEquals(new MessageChunk.Text("Try:"), chunks[0]);
        return ((MessageChunk.Code) chunks[1]).text();
    }
}
