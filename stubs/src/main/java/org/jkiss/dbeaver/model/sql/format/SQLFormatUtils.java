// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.sql.format;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * SQL formatting, done by the sql-formatter package.
 */
public class SQLFormatUtils {
    /**
     * Formats the query in the data source's dialect when the package knows it, else as standard SQL.
     */
    public static String formatSQL(@Nullable DBPDataSource dataSource, String query) {
        Dialect dialect = dataSource == null ? Dialect.StandardSql
            : Dialect.nameOf(dataSource.getSQLDialect().getDialectName()).orElse(Dialect.StandardSql);
        return SqlFormatter.of(dialect).format(query);
    }
}
