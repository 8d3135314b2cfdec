package com.renritor.model.ai.prompt.dt;

import static com.renritor.model.ai.AITestHost.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.AITestHost;
import com.renritor.model.ai.dt.DTTargetColumnInfo;
import com.renritor.model.ai.dt.ResolveTargetTypeResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCCatalog;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.junit.jupiter.api.Test;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

class AIPromptResolveDataTypesTest {
    private static final String TYPES = "{\"tableList\":[{\"schema\":\"PUBLIC\",\"name\":\"ORDERS\",\"columns\":"
        + "[{\"name\":\"TOTAL\",\"targetDataType\":\"NUMERIC\",\"targetDataTypeFullName\":\"NUMERIC(10, 2)\"}]}]}";

    @Test
    void resolveTargetTypes() throws Exception {
        JDBCDataSource source = AITestHost.createShop("Source").getDataSource();
        JDBCDataSource target = AITestHost.createShop("Target").getDataSource();
        JDBCTable orders = new JDBCTable(source, new JDBCSchema(source, new JDBCCatalog(source, "SOURCE"), "PUBLIC"), "ORDERS");
        // Sample rows come from this callback: the first count rows of ORDERS by ID, so the
        // prompt's INSERT lines keep a fixed order.
        DTTContainer table = new DTTContainer(new DatabaseMappingContainer(MONITOR, orders), count -> {
            try (PreparedStatement select = ((JDBCExecutionContext) DBUtils.getDefaultContext(orders, false)).getConnection()
                .prepareStatement("SELECT * FROM ORDERS ORDER BY ID LIMIT ?")) {
                select.setInt(1, count);
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        // Only the first three columns are read, which matches the three columns
                        // of ORDERS; a wider table would lose its later values.
                        rows.add(new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3)});
                    }
                }
                return rows;
            } catch (SQLException e) {
                // SQLException may not leave the callback, so it is wrapped in DBException.
                throw new DBException("Cannot read rows", e);
            }
        });
        ResolveTargetTypeRequest request = new ResolveTargetTypeRequest(source, List.of(table),
            new JDBCSchema(target, new JDBCCatalog(target, "TARGET"), "PUBLIC"));

        // The snapshot the system message carries
        String prompt = new AIPromptResolveDataTypes(request).build(null);
        assertTrue(prompt.contains("The source container is H2"), prompt);
        // One INSERT per sample row, in ID order, follows the CREATE TABLE text, and TOTAL keeps
        // its scale, as in 25.50 and 7.00.
        assertTrue(prompt.contains("Source tables:\n CREATE TABLE ORDERS (ID INTEGER, CUSTOMER_ID INTEGER, TOTAL NUMERIC(10, 2));"
            + "\nINSERT INTO ORDERS VALUES (10, 1, 25.50);\nINSERT INTO ORDERS VALUES (11, 2, 7.00);"), prompt);

        // The reply puts prose before a fenced json block, so the response must be taken from
        // inside the fence, not from the whole text.
        try (AIServiceStandIn service = AITestHost.startService(Rule.reply("migrate them to H2.", "Types:\n```json\n" + TYPES + "\n```"))) {
            ResolveTargetTypeResponse response = AIPromptResolveDataTypes.resolveTargetType(MONITOR, DBWorkbench.getPlatform().getWorkspace(), request);
            assertEquals("ORDERS", response.tableList().getFirst().name());
            assertEquals(List.of(new DTTargetColumnInfo("TOTAL", "NUMERIC", "NUMERIC(10, 2)")), response.tableList().getFirst().columns());
        }
        // An empty reply must fail with this exact message rather than give an empty table list.
        try (AIServiceStandIn service = AITestHost.startService(Rule.reply("migrate them to H2.", ""))) {
            assertEquals("Failed to resolve target types: empty AI engine response", assertThrows(DBException.class,
                () -> AIPromptResolveDataTypes.resolveTargetType(MONITOR, DBWorkbench.getPlatform().getWorkspace(), request)).getMessage());
        }
    }
}
