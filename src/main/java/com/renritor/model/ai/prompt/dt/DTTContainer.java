package com.renritor.model.ai.prompt.dt;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.utils.function.ThrowableFunction;

/**
 * Wraps a mapping container and a supplier returning up to the requested number of sample rows for
 * the prompt snapshot.
 */
public record DTTContainer(DatabaseMappingContainer container, ThrowableFunction<Integer, List<Object[]>, DBException> sampleRowsSupplier) {

    /**
     * Renders the source table as pseudo-DDL plus sample INSERTs; text only for the model, values
     * are not escaped.
     */
    public String asString(boolean withRows) throws DBException {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(container.getSource().getName()).append(" (");
        for (DatabaseMappingAttribute attributeMapping : container.getAttributeMappings()) {
            builder.append(attributeMapping.getSource().getName()).append(" ").append(attributeMapping.getSourceType()).append(", ");
        }
        // Drop the trailing separator only if at least one column was written
        if (builder.toString().endsWith(", ")) {
            builder.setLength(builder.length() - 2);
        }
        builder.append(");");
        if (!withRows) {
            return builder.toString();
        }
        // At most 10 sample rows are requested per table; a supplier DBException propagates to the
        // caller.
        List<Object[]> rows = sampleRowsSupplier.apply(10);
        for (Object[] row : rows) {
            builder.append("\nINSERT INTO ").append(container.getSource().getName()).append(" VALUES (");
            for (Object value : row) {
                if (value instanceof String) {
                    builder.append("'").append(value).append("', ");
                } else {
                    builder.append(value).append(", ");
                }
            }
            if (builder.toString().endsWith(", ")) {
                builder.setLength(builder.length() - 2);
            }
            builder.append(");");
        }
        return builder.toString();
    }
}
