package com.renritor.model.ai.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionPluginDescriptor;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's functions, found through plugin.xml and run through their descriptors, against
 * an H2 database: ORDERS (12 rows) and EMPTY_T in PUBLIC, HIDDEN_T in schema OTHER.
 */
class AIFunctionsTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes.
     * Without it, the tables made here would vanish before the tests connect again.
     */
    private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void createDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            // PHOTO, NOTES and TAGS are binary, CLOB and array columns. The expected output leaves
            // them empty in CSV and writes NULL in SQL, e.g. "1,Customer 1,1.50,,," ends in three
            // empty fields.
            statement.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER VARCHAR(50), TOTAL DECIMAL(10,2), "
                + "PHOTO VARBINARY(10), NOTES CLOB, TAGS INTEGER ARRAY)");
            statement.execute("CREATE TABLE EMPTY_T(ID INT)");
            statement.execute("CREATE SCHEMA OTHER");
            statement.execute("CREATE TABLE OTHER.HIDDEN_T(ID INT)");
            statement.execute("INSERT INTO OTHER.HIDDEN_T VALUES (1)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO ORDERS VALUES (?, ?, ?, ?, ?, ?)")) {
                for (int i = 1; i <= 12; i++) {
                    insert.setInt(1, i);
                    // Only row 2 holds a comma, so CSV has to quote it ("\"Smith, Bob\"") while
                    // SQL keeps it inside plain quotes ('Smith, Bob').
                    insert.setString(2, i == 2 ? "Smith, Bob" : "Customer " + i);
                    // TOTAL is the row number plus .50 (row 1 gives 1.50, row 12 gives 12.50), so
                    // row order can be read off the output.
                    insert.setBigDecimal(3, new java.math.BigDecimal(i + ".50"));
                    insert.setBytes(4, new byte[]{1, 2});
                    insert.setString(5, "long text");
                    insert.setArray(6, connection.createArrayOf("INTEGER", new Object[]{i}));
                    insert.executeUpdate();
                }
            }
        }
    }

    /**
     * Each call connects a new container. The settings carry the URL and options such as omitting
     * catalogs, and the scope limits which tables the functions may reach.
     */
    static AIFunctionContext context(Map<String, String> settings, AIDatabaseScope scope) throws DBException {
        DataSourceDescriptor container = new DataSourceDescriptor("shop", "Shop", settings);
        container.connect(new VoidProgressMonitor());
        AIDatabaseContext databaseContext = new AIDatabaseContext.Builder(new DBSLogicalDataSource(container))
            .setExecutionContext(container.getDataSource().getDefaultContext(new VoidProgressMonitor(), false))
            .setScope(scope)
            .build();
        return new AIFunctionContext(new VoidProgressMonitor(), databaseContext);
    }

    /**
     * Looks the function up by its registered id and returns only the result value.
     */
    static Object call(String functionId, AIFunctionContext context, Map<String, Object> arguments) throws DBException {
        return AIFunctionPluginDescriptor.getFunction(functionId).getInstance().callFunction(context, arguments).getValue();
    }

    @Test
    void readTableDataAsCsvAndSql() throws Exception {
        AIFunctionContext context = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CURRENT_SCHEMA);
        String csv = (String) call("read_table_data", context, Map.of("table", "orders"));
        String[] lines = csv.split("\n");
        assertEquals("Table 'orders' data is: ID,CUSTOMER,TOTAL,PHOTO,NOTES,TAGS", lines[0]);
        assertEquals("1,Customer 1,1.50,,,", lines[1]);
        assertEquals("2,\"Smith, Bob\",2.50,,,", lines[2]);
        // With no rowCount, 10 rows are read although ORDERS has 12, plus one header line makes
        // 11.
        assertEquals(11, lines.length, "ai.sampleRowsCount (10) rows and the header");

        String sql = (String) call("read_table_data", context, Map.of("table", "orders", "rowCount", 2, "format", "sql"));
        assertEquals("Table 'orders' data is: INSERT INTO SHOP.PUBLIC.ORDERS (ID,CUSTOMER,TOTAL,PHOTO,NOTES,TAGS) VALUES\n"
            + "\t(1,'Customer 1',1.50,NULL,NULL,NULL),\n\t(2,'Smith, Bob',2.50,NULL,NULL,NULL);\n", sql);

        // A rowCount given as the string "500" is accepted and cut to 200. Only 12 rows exist, so
        // the lines are the header, 12 rows and the note: 14.
        String capped = (String) call("read_table_data", context, Map.of("table", "ORDERS", "rowCount", "500"));
        assertEquals(14, capped.split("\n").length, "the header, all 12 rows and the note");
        assertTrue(capped.endsWith("\n Requested 500 rows, but this was reduced to 200 due to the user-configured maximum sample rows limit."));

        assertEquals("Table 'empty_t' data is: There is no data for table 'empty_t'.",
            call("read_table_data", context, Map.of("table", "empty_t")));
    }

    @Test
    void readSampleRowsAsGroupedInserts() throws Exception {
        AIFunctionContext context = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CURRENT_DATASOURCE);
        String sql = (String) call("read_table_sample_rows", context, Map.of("table", "PUBLIC.ORDERS", "rowCount", 12));
        assertTrue(sql.startsWith("Table 'PUBLIC.ORDERS' sample data is: INSERT INTO SHOP.PUBLIC.ORDERS (ID,"), sql);
        // Two "INSERT INTO" split the text into 3 parts, hence the minus 1. Twelve rows are
        // grouped 10 to a statement.
        assertEquals(2, sql.split("INSERT INTO").length - 1, "10 rows in the first statement, 2 in the second");
        assertTrue(sql.contains("\t(10,'Customer 10',10.50,NULL,NULL,NULL);\nINSERT INTO"));
        assertTrue(sql.endsWith("\t(12,'Customer 12',12.50,NULL,NULL,NULL);\n"));

        // CURRENT_DATASOURCE reaches schema OTHER, which CURRENT_SCHEMA refuses in
        // errorsComeBeforeAnyDataIsRead.
        assertEquals("Table 'other.hidden_t' sample data is: INSERT INTO SHOP.OTHER.HIDDEN_T (ID) VALUES\n\t(1);\n",
            call("read_table_sample_rows", context, Map.of("table", "other.hidden_t")));
        assertEquals("Table 'empty_t' sample data is: There is no sample data for table 'empty_t'. Don't try to get for it again.",
            call("read_table_sample_rows", context, Map.of("table", "empty_t")));
    }

    @Test
    void listCatalogNames() throws Exception {
        AIFunctionContext dataSource = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CURRENT_DATASOURCE);
        assertEquals("SHOP", call("list_catalog_names", dataSource, Map.of()));
        assertTrue(ids(AIFunctionPluginDescriptor.getApplicableFunctions(dataSource)).contains("list_catalog_names"));

        // A CUSTOM scope with no entities lists no catalogs, even though the database has one.
        AIFunctionContext noneInScope = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CUSTOM);
        assertEquals("No catalogs in the database or catalogs are not supported", call("list_catalog_names", noneInScope, Map.of()));

        assertEquals("No database connection", call("list_catalog_names", new AIFunctionContext(new VoidProgressMonitor(), null), Map.of()));

        // Omitting catalogs both changes the answer and removes this function from the offered
        // ones, while the table functions stay offered.
        AIFunctionContext noCatalogs = context(
            Map.of(DBPDataSourceContainer.SETTING_URL, URL, DBPDataSourceContainer.SETTING_OMIT_CATALOG, "true"), AIDatabaseScope.CURRENT_DATASOURCE);
        assertEquals("Catalogs are not supported by driver", call("list_catalog_names", noCatalogs, Map.of()));
        List<String> offered = ids(AIFunctionPluginDescriptor.getApplicableFunctions(noCatalogs));
        assertFalse(offered.contains("list_catalog_names"));
        assertTrue(offered.contains("read_table_data"));
    }

    @Test
    void errorsComeBeforeAnyDataIsRead() throws Exception {
        AIFunctionContext context = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CURRENT_SCHEMA);
        // Both functions share the same checks. A missing table name is reported even when
        // rowCount is valid, and zero or negative counts are refused before any row is read.
        for (String function : List.of("read_table_data", "read_table_sample_rows")) {
            assertEquals("Table name parameter is missing",
                assertThrows(DBException.class, () -> call(function, context, Map.of("rowCount", 3))).getMessage());
            for (Object rowCount : List.of(0, -5)) {
                assertEquals("Sample row count must be greater than zero",
                    assertThrows(DBException.class, () -> call(function, context, Map.of("table", "orders", "rowCount", rowCount))).getMessage());
            }
            assertEquals("Table 'other.hidden_t' is not in scope. Access restricted.",
                assertThrows(DBException.class, () -> call(function, context, Map.of("table", "other.hidden_t"))).getMessage());
            // With no database context, even an existing table is reported as out of scope rather
            // than not found.
            Map<String, Object> noContext = new HashMap<>(Map.of("table", "orders"));
            assertEquals("Table 'orders' is not in scope. Access restricted.",
                assertThrows(DBException.class, () -> call(function, new AIFunctionContext(new VoidProgressMonitor(), null), noContext)).getMessage());
        }
    }

    @Test
    void customScopeHoldsOnlyItsObjects() throws Exception {
        AIFunctionContext base = context(Map.of(DBPDataSourceContainer.SETTING_URL, URL), AIDatabaseScope.CUSTOM);
        // The custom scope holds only OTHER.HIDDEN_T. The bare name "hidden_t" then resolves to
        // it, ORDERS exists but is refused, and an unknown name is reported as not found.
        AIDatabaseContext custom = new AIDatabaseContext.Builder(base.getContext().getDataSource())
            .setExecutionContext(base.getContext().getExecutionContext())
            .setScope(AIDatabaseScope.CUSTOM)
            .setCustomEntities(List.of(AIUtils.findTableInContext(base, "other.hidden_t")))
            .build();
        AIFunctionContext context = new AIFunctionContext(new VoidProgressMonitor(), custom);
        assertEquals("SHOP", call("list_catalog_names", context, Map.of()));
        // The CSV header "ID" and the single row "1" end the text.
        assertTrue(((String) call("read_table_data", context, Map.of("table", "hidden_t"))).endsWith("ID\n1\n"));
        assertEquals("Table 'orders' is not in scope. Access restricted.",
            assertThrows(DBException.class, () -> call("read_table_data", context, Map.of("table", "orders"))).getMessage());
        assertEquals("Table 'nothing' not found",
            assertThrows(DBException.class, () -> call("read_table_data", context, Map.of("table", "nothing"))).getMessage());
    }

    private static List<String> ids(List<AIFunctionDescriptor> functions) {
        return functions.stream().map(AIFunctionDescriptor::getId).toList();
    }
}
