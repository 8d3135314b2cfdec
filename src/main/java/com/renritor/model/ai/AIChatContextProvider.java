package com.renritor.model.ai;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

/**
 * Supplies the execution context the chat should use for a given data source container.
 */
public interface AIChatContextProvider {
    DBCExecutionContext getExecutionContext(DBPDataSourceContainer container);
}
