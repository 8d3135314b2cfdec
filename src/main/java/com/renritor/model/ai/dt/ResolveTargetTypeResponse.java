package com.renritor.model.ai.dt;

import java.util.List;

import org.jkiss.code.NotNull;

public record ResolveTargetTypeResponse(@NotNull List<DTTargetTableInfo> tableList) {

    /**
     * Builds a fixed sample response: one table public.example_table with five columns. Its type
     * names pair a bare type with its full form, e.g. NUMERIC and NUMERIC(10, 2).
     */
    @NotNull
    public static ResolveTargetTypeResponse example() {
        List<DTTargetColumnInfo> columns = List.of(
            new DTTargetColumnInfo("example_column", "VARCHAR", "VARCHAR(255)"),
            new DTTargetColumnInfo("example_column2", "INTEGER", "INTEGER"),
            new DTTargetColumnInfo("example_column3", "BOOLEAN", "BOOLEAN"),
            new DTTargetColumnInfo("example_column4", "TIMESTAMP", "TIMESTAMP"),
            new DTTargetColumnInfo("example_column5", "NUMERIC", "NUMERIC(10, 2)"));
        DTTargetTableInfo table = new DTTargetTableInfo("public", "example_table", columns);
        return new ResolveTargetTypeResponse(List.of(table));
    }
}
