package com.renritor.model.ai.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.junit.jupiter.api.Test;

class SampleDataProviderTest {
    /**
     * A database name of its own keeps ITEMS apart from other in-memory databases in the same JVM.
     */
    private static final String URL = "jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1";

    @Test
    void servesCacheUntilColumnsChange() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE ITEMS(ID INT, NAME VARCHAR(20))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO ITEMS(ID, NAME) VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "first");
            insert.executeUpdate();

            DataSourceDescriptor container = new DataSourceDescriptor("cache", "Cache", Map.of(DBPDataSourceContainer.SETTING_URL, URL));
            VoidProgressMonitor monitor = new VoidProgressMonitor();
            container.connect(monitor);
            AIDatabaseContext databaseContext = new AIDatabaseContext.Builder(new DBSLogicalDataSource(container))
                .setExecutionContext(container.getDataSource().getDefaultContext(monitor, false))
                .setScope(AIDatabaseScope.CURRENT_SCHEMA)
                .build();
            SampleDataProvider provider = new SampleDataProvider();
            // The first call reads the table and fills the provider's cache.
            String first = provider.getSampleData(monitor, AIUtils.findTableInContext(new AIFunctionContext(monitor, databaseContext), "items"), 5);
            assertEquals("INSERT INTO CACHE.PUBLIC.ITEMS (ID,NAME) VALUES\n\t(1,'first');\n", first);

            // Row 2 is added after caching. Equal results below show the cached text is served and
            // the new row is not read.
            insert.setInt(1, 2);
            insert.setString(2, "second");
            insert.executeUpdate();
            // The table is looked up again: an equal object finds the cache entry.
            DBSDataContainer table = AIUtils.findTableInContext(new AIFunctionContext(monitor, databaseContext), "ITEMS");
            assertEquals(first, provider.getSampleData(monitor, table, 5));
            // An INVISIBLE column leaves the visible columns unchanged, so the cache entry still
            // holds.
            statement.execute("ALTER TABLE ITEMS ADD COLUMN SECRET INT INVISIBLE");
            assertEquals(first, provider.getSampleData(monitor, table, 5), "hidden columns are not part of the checksum");

            // A visible column changes the checksum, so the table is read again and now shows row
            // 2 and PRICE.
            statement.execute("ALTER TABLE ITEMS ADD COLUMN PRICE INT");
            String refreshed = provider.getSampleData(monitor, table, 5);
            assertTrue(refreshed.startsWith("INSERT INTO CACHE.PUBLIC.ITEMS (ID,NAME,PRICE) VALUES\n"), refreshed);
            assertTrue(refreshed.contains("(2,'second',NULL)"), refreshed);
        }
    }
}
