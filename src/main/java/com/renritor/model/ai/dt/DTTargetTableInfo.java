package com.renritor.model.ai.dt;

import java.util.List;

import org.jkiss.code.NotNull;

/**
 * Holds one target table: its schema, its name and its ordered column list.
 */
public record DTTargetTableInfo(@NotNull String schema, @NotNull String name, @NotNull List<DTTargetColumnInfo> columns) {

}
