package com.renritor.model.ai.prompt.dt;

import java.util.List;

/**
 * One target table in the reply; names are expected in original case.
 */
public record DTTargetTableInfo(String schema, String name, List<DTTargetColumnInfo> columns) {
}
