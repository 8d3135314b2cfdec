// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanSourceFormat;
import org.jkiss.dbeaver.model.impl.local.CachedResultSet;

/**
 * A query's plan from the database's EXPLAIN, offered as its result set (RESULT_SET), as the plan
 * text (TEXT), or as plan nodes only (NONE), one node a line of the text, nested in the node of the
 * nearest line above it that is indented less.
 */
public class JDBCPlan implements DBCPlan {
    private final DBCPlanSourceFormat format;
    private final CachedResultSet resultSet;

    private JDBCPlan(DBCPlanSourceFormat format, CachedResultSet resultSet) {
        this.format = format;
        this.resultSet = resultSet;
    }

    /**
     * Runs EXPLAIN for the query in the context.
     */
    @NotNull
    public static JDBCPlan explain(@NotNull DBCExecutionContext context, @NotNull String query, @NotNull DBCPlanSourceFormat format) throws DBException {
        if (format == DBCPlanSourceFormat.JSON || format == DBCPlanSourceFormat.XML) {
            throw new DBException("EXPLAIN gives no " + format + " plan");
        }
        try (Statement statement = ((JDBCExecutionContext) context).getConnection().createStatement();
             ResultSet rs = statement.executeQuery("EXPLAIN " + query)) {
            return new JDBCPlan(format, new CachedResultSet(rs));
        } catch (SQLException e) {
            throw new DBException("Cannot explain the query: " + e.getMessage(), e);
        }
    }

    @Override
    public DBCPlanSourceFormat getPlanSourceDataFormat() {
        return format;
    }

    @Override
    public Object getPlanSourceData() {
        return switch (format) {
            case RESULT_SET -> resultSet;
            case TEXT -> getText();
            default -> null;
        };
    }

    @Override
    public List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options) {
        List<Node> nodes = new ArrayList<>();
        Deque<Node> above = new ArrayDeque<>();
        for (String line : getText().lines().toList()) {
            Node node = new Node(line.strip(), line.length() - line.stripLeading().length(), new ArrayList<>());
            while (!above.isEmpty() && above.peek().indent() >= node.indent()) {
                above.pop();
            }
            (above.isEmpty() ? nodes : above.peek().nested()).add(node);
            above.push(node);
        }
        return nodes;
    }

    private String getText() {
        return resultSet.getRows().stream()
            .map(row -> Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(" ")))
            .collect(Collectors.joining("\n"));
    }

    private record Node(String text, int indent, List<Node> nested) implements DBCPlanNode {
        @Override
        public List<Node> getNested() {
            return nested;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
