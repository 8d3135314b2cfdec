package com.renritor.model.ai.assistant;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

/**
 * Adds object description and SQL completion at the cursor on top of the base assistant. Both go
 * through the engine's chat completion. sqlSuggest may return null under this contract, so callers
 * must handle it; describe must not.
 */
public interface AIAssistantPro extends AIAssistant {

    /**
     * Provides a description for a specific DBSObject using AI engines.
     * The description focuses on the object's business value, its usage, and its connections within the database schema.
     * Technical implementation details and physical storage information are excluded.
     *
     * @param monitor        Progress Monitor
     * @param dbsObject      Object to describe
     * @param dataSource     Data source
     * @return               AI-generated description of the object
     * @throws DBException   If there is an error during the description generation
     */
    @NotNull
    String describe(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBSObject dbsObject,
        @NotNull DBPDataSource dataSource
    ) throws DBException;

    /**
     * Suggests SQL completions or modifications based on the user request and context.
     *
     * @param monitor           The progress monitor for tracking operation progress
     * @param query             The original query or fragment
     * @param dataSource        The data source to analyze
     * @param currentSchema     The current schema context
     * @param cursorPosition    The current cursor position in the text editor
     * @return                  The SQL completion suggestion as clean SQL without comments or formatting instructions
     * @throws DBException      If there is an error during the suggestion process
     */
    @Nullable
    String sqlSuggest(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String query,
        @NotNull DBPDataSource dataSource,
        @Nullable DBSSchema currentSchema,
        int cursorPosition
    ) throws DBException;
}
