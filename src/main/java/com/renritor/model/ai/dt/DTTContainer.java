package com.renritor.model.ai.dt;

import com.renritor.model.ai.impl.SampleDataProvider;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.utils.function.ThrowableFunction;

/**
 * Renders a mapped source table as a CREATE TABLE statement, optionally followed by INSERT
 * statements built from sample rows.
 */
public record DTTContainer(@NotNull DatabaseMappingContainer container,
                           @NotNull ThrowableFunction<Integer, List<Object[]>, DBException> sampleRowsSupplier) {

    public String asString(boolean withRows) throws DBException {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE ").append(container.getSource().getName()).append(" (");
        for (DatabaseMappingAttribute attr : container.getAttributeMappings()) {
            str.append(attr.getSource().getName()).append(" ").append(attr.getSourceType()).append(", ");
        }
        // The builder always holds the CREATE TABLE prefix, so this trims the trailing ", " of the
        // last column. With no columns it cuts the space and "(" instead, leaving "CREATE TABLE
        // t);".
        if (!str.isEmpty()) {
            str.setLength(str.length() - 2);
        }
        str.append(");");

        if (!withRows) {
            return str.toString();
        }

        // The supplier receives the row count from SampleDataProvider. Any DBException it throws
        // propagates to the caller.
        List<Object[]> rows = sampleRowsSupplier.apply(SampleDataProvider.getSampleDataRowCount());
        for (var row : rows) {
            str.append("\nINSERT INTO ").append(container.getSource().getName()).append(" VALUES (");
            for (var val : row) {
                // Only String values are quoted, and embedded quotes are not escaped. Every other
                // value, including null, is appended via its string form.
                if (val instanceof String) {
                    str.append("'").append(val).append("', ");
                } else {
                    str.append(val).append(", ");
                }
            }
            // The builder is non-empty here, so this trims the last value's ", ". For an empty row
            // it cuts "(" and the space before it.
            if (!str.isEmpty()) {
                str.setLength(str.length() - 2);
            }
            str.append(");");
        }
        return str.toString();
    }
}
