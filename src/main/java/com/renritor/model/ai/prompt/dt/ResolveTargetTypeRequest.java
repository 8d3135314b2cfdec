package com.renritor.model.ai.prompt.dt;

import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * sourceContainer supplies the dialect name; targetContainer must be connected.
 */
public record ResolveTargetTypeRequest(
    DBPDataSource sourceContainer,
    List<DTTContainer> tablesToTransfer,
    DBSObjectContainer targetContainer
) {

}
