package com.renritor.model.ai.dt;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * Holds the source data source, the source tables to transfer, and the target container whose
 * types should be resolved.
 */
public record ResolveTargetTypeRequest(@NotNull DBPDataSource sourceContainer,
                                       @NotNull List<DTTContainer> tablesToTransfer,
                                       @NotNull DBSObjectContainer targetContainer) {
}
