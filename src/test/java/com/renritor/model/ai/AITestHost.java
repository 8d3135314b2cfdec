package com.renritor.model.ai;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

/**
 * What the assistant tests share: the host on a new workspace, OpenAI Pro on the AI service
 * stand-in, and an H2 shop database.
 */
public final class AITestHost {
    /**
     * The service accepts this key and the engine is given it below, so both use this one value.
     */
    public static final String KEY = "sk-stand-in";
    public static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * A function the engine tests offer to the model; its toolbox makes the full id sql_list_tables.
     */
    public static final AIFunctionDescriptor LIST_TABLES = new AIFunctionDescriptor() {
        public AIToolbox getToolbox() { return () -> "sql"; }
        public String getId() { return "list_tables"; }
        public String getAiDescription() { return "Lists the tables of a schema"; }
        // No parameters, so a Gemini request sends this function without a schema.
        public AIFunctionParameter[] getParameters() { return new AIFunctionParameter[0]; }
        public AIFunction getInstance() { return null; }
    };

    /**
     * Starts the service and makes OpenAI Pro, pointed at it, the active engine.
     */
    public static AIServiceStandIn startService(Rule... rules) throws Exception {
        // Set only when absent, so a workspace given to the test run is kept.
        if (System.getProperty(DBWorkbench.WORKSPACE_PROPERTY) == null) {
            System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, Files.createTempDirectory("ai-test").toString());
        }
        // Empty properties hide any OPENAI_* variables of the process environment
        System.setProperty(OpenAIProperties.ENV_API_KEY, "");
        System.setProperty(OpenAIProperties.ENV_BASE_URL, "");
        AIServiceStandIn service = AIServiceStandIn.start(KEY, List.of("gpt-4o"), rules);
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        AISettings settings = registry.getSettings();
        BaseAIEngineProperties properties = (BaseAIEngineProperties) settings.getEngineConfiguration("openai-pro").getProperties();
        // Relies on the service's base URL ending with "/", so the API ends up under ".../v1/".
        properties.setBaseUrl(service.getBaseUrl() + "v1/");
        properties.setToken(KEY);
        settings.setActiveEngine("openai-pro");
        // Saved to the registry so later lookups see openai-pro as active, with this URL and key.
        registry.saveSettings(settings);
        return service;
    }

    /**
     * A connected in-memory H2 database: CUSTOMERS, ORDERS referencing them, and an empty schema.
     */
    public static DataSourceDescriptor createShop(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the data
        // source opened below still sees the tables. Each call needs a new name: a second call
        // with the same name fails on CREATE TABLE.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE CUSTOMERS(ID INT PRIMARY KEY, NAME VARCHAR(100) NOT NULL)");
            statement.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMERS(ID), TOTAL NUMERIC(10, 2))");
            statement.execute("CREATE SCHEMA EMPTY");
            // Customers go in first because ORDERS references them.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO CUSTOMERS VALUES (?, ?)")) {
                for (Object[] row : List.of(new Object[] {1, "Ann"}, new Object[] {2, "Bob"})) {
                    insert.setObject(1, row[0]);
                    insert.setObject(2, row[1]);
                    insert.executeUpdate();
                }
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO ORDERS VALUES (?, ?, ?)")) {
                // TOTAL is NUMERIC(10, 2), so 25.5 is stored as 25.50 and 7 as 7.00.
                for (Object[] row : List.of(new Object[] {10, 1, 25.5}, new Object[] {11, 2, 7})) {
                    insert.setObject(1, row[0]);
                    insert.setObject(2, row[1]);
                    insert.setObject(3, row[2]);
                    insert.executeUpdate();
                }
            }
        }
        DataSourceDescriptor container = new DataSourceDescriptor(name, name, Map.of(DBPDataSourceContainer.SETTING_URL, url));
        container.connect(MONITOR);
        return container;
    }
}
