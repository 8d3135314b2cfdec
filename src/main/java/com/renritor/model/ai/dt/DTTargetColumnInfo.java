package com.renritor.model.ai.dt;

import org.jkiss.code.NotNull;

/**
 * Holds one target column: the bare type name and the full declaration, e.g. "VARCHAR" and
 * "VARCHAR(255)".
 */
public record DTTargetColumnInfo(@NotNull String name, @NotNull String targetDataType, @NotNull String targetDataTypeFullName) {
}
