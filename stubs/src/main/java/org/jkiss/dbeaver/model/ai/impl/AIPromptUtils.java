// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.impl;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/**
 * The parts prompts share: general rules, the data source's description, query rules and SQL
 * output formats.
 */
public class AIPromptUtils {
    public static final String[] SQL_OUTPUT_FORMATS = {
        "Put each SQL query in a markdown code block marked as sql.",
        "Write queries that run as they are, without placeholders."
    };

    public static String[] createGeneralRulesInstructions() {
        return new String[] {
            "You are a database expert working inside a database tool.",
            "Rely on the database described in the context; do not make up tables or columns.",
            "Answer in the language of the user's request."
        };
    }

    /**
     * The connection's name and database, and the current catalog and schema when known.
     */
    public static String[] describeDataSourceInfo(DBSLogicalDataSource dataSource) {
        DBPDataSourceContainer container = dataSource.getDataSourceContainer();
        List<String> info = new ArrayList<>();
        info.add("The connection is '" + container.getName() + "' to a " + container.getDriver().getFullName() + " database.");
        if (dataSource.getCurrentCatalog() != null) {
            info.add("The current catalog is " + dataSource.getCurrentCatalog() + ".");
        }
        if (dataSource.getCurrentSchema() != null) {
            info.add("The current schema is " + dataSource.getCurrentSchema() + ".");
        }
        return info.toArray(new String[0]);
    }

    public static String[] createGenerateQueryInstructions(DBSLogicalDataSource dataSource) {
        DBPDataSource connected = dataSource.getDataSourceContainer().getDataSource();
        String dialect = connected != null ? connected.getSQLDialect().getDialectName() : dataSource.getDataSourceContainer().getDriver().getFullName();
        return new String[] {
            "Generate SQL in the " + dialect + " dialect.",
            "Qualify a table with its schema when the schema is not the current one."
        };
    }
}
