package com.renritor.model.ai.assistant;

import com.renritor.model.ai.AIUtilsPro;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIAssistantImpl;
import org.jkiss.dbeaver.model.ai.MessageChunk;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.completion.DAICommandRequest;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionChoice;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionContext;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionEngine;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionRequest;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionResponse;
import org.jkiss.dbeaver.model.ai.completion.DAICompletionScope;
import org.jkiss.dbeaver.model.ai.metadata.MetadataProcessor;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityElement;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

/**
 * Both operations build a CUSTOM-scope context from related entities, describe that metadata in a
 * system message capped by the engine's request-token limit, then trim the conversation to the
 * engine's context size before sending.
 */
public class AIAssistantProImpl extends AIAssistantImpl implements AIAssistantPro {
    /**
     * One shared processor renders schema metadata for every request.
     */
    private static final MetadataProcessor METADATA_PROCESSOR = MetadataProcessor.INSTANCE;

    @Override
    @NotNull
    public String describe(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBSObject dbsObject,
            @NotNull DBPDataSource dataSource
    ) throws DBException {
        final DBCExecutionContext defaultContext = dataSource.getDefaultInstance().getDefaultContext(monitor, false);
        final String dbsObjectInfo = AIUtilsPro.getDBSObjectInfo(dbsObject, true);
        final String objectDDL = AIUtils.getObjectDDL(dbsObject, monitor); //DDL will be null for DataSourceDescriptor and schema > will extract them all to get DDL
        List<DBSEntity> dbsEntities = new ArrayList<>();
        // Branch order matters. A whole data source collects entities from everything; an object
        // with DDL and a parent uses its parent's entities; an entity element without DDL falls
        // back to its parent. Anything else sends an empty entity list.
        if (dbsObject instanceof DataSourceDescriptor) {
            dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dataSource);
        } else if (objectDDL != null && dbsObject.getParentObject() != null) {
            dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject.getParentObject());
        } else if (dbsObject instanceof DBSEntityElement) {
            dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject.getParentObject());
        }
        final DAICompletionContext aiContext = new DAICompletionContext.Builder()
                .setScope(DAICompletionScope.CUSTOM)
                .setCustomEntities(dbsEntities)
                .setExecutionContext(defaultContext)
                .build();
        final String prompt = buildDescribePrompt(dbsObjectInfo, objectDDL);
        final DAICommandRequest request = new DAICommandRequest(prompt, aiContext);
        // Falls back to the globally active engine when the request carries none.
        final DAICompletionEngine engine = request.engine() != null ? request.engine() : getActiveEngine();
        // The system message comes first and holds the metadata. The user message holds only the
        // built prompt.
        List<DAIChatMessage> chatMessages = List.of(
                DAIChatMessage.systemMessage(METADATA_PROCESSOR.describeContext(
                        monitor,
                        request.context(),
                        formatter(),
                        AIUtils.getMaxRequestTokens(engine, monitor)
                )),
                DAIChatMessage.userMessage(request.text())
        );
        // Fits the messages into the engine's full context size. The metadata was already sized
        // against the smaller request-token limit.
        final DAICompletionRequest completionRequest = new DAICompletionRequest(
                AIUtils.truncateMessages(true, chatMessages, engine.getMaxContextSize(monitor))
        );
        monitor.subTask("Generate description by prompt");
        DAICompletionResponse completionResponse = requestCompletion(engine, monitor, completionRequest);
        // Only the first choice is used. An empty choices list throws IndexOutOfBoundsException
        // here.
        return completionResponse.choices().get(0).text();
    }

    @Override
    @Nullable
    public String sqlSuggest(
            @NotNull DBRProgressMonitor monitor,
            @NotNull String query,
            @NotNull DBPDataSource dataSource,
            @Nullable DBSSchema currentSchema,
            int cursorPosition
    ) throws DBException {

        final DBCExecutionContext defaultContext = dataSource.getDefaultInstance().getDefaultContext(monitor, false);
        // With no current schema, entities are gathered from the whole data source.
        Object sourceObject = currentSchema == null ? dataSource : currentSchema;
        final DAICompletionContext aiContext = new DAICompletionContext.Builder()
                .setScope(DAICompletionScope.CUSTOM)
                .setCustomEntities(DBStructUtils.getRelatedDBSEntities(monitor, (DBSObject) sourceObject))
                .setExecutionContext(defaultContext)
                .build();
        String prompt = buildSQLSuggestionPrompt(query, cursorPosition);
        final DAICommandRequest request = new DAICommandRequest(prompt, aiContext);
        DAICompletionEngine engine = request.engine() != null ? request.engine() : getActiveEngine();
        List<DAIChatMessage> chatMessages = List.of(
                DAIChatMessage.systemMessage(METADATA_PROCESSOR.describeContext(
                        monitor,
                        request.context(),
                        formatter(),
                        AIUtils.getMaxRequestTokens(engine, monitor)
                )),
                DAIChatMessage.userMessage(request.text())
        );
        final DAICompletionRequest completionRequest = new DAICompletionRequest(
                AIUtils.truncateMessages(true, chatMessages, engine.getMaxContextSize(monitor))
        );
        final DAICompletionResponse completionResponse = requestCompletion(engine, monitor, completionRequest);
        // Unlike describe, every choice is kept and joined in order with no separator.
        String suggestion = completionResponse.choices().stream().map(DAICompletionChoice::text).collect(Collectors.joining(""));

        MessageChunk[] messageChunks = processAndSplitCompletion(monitor, request.context(), suggestion);
        String suggestionText = "";
        String suggestionCode = "";
        // Later chunks overwrite earlier ones, so only the last text chunk and the last code chunk
        // survive. With no chunks both stay empty and "" is returned, never null.
        for (MessageChunk chunk: messageChunks) {
            if (chunk instanceof MessageChunk.Code code) {
                suggestionCode = code.text();
            } else if (chunk instanceof MessageChunk.Text text) {
                suggestionText = text.text();
            }
        }
        return suggestionText + suggestionCode;
    }

    /**
     * Builds a structured prompt for generating concise descriptions of database objects
     * @param dbsObjectInfo The formatted string containing information about the database object
     * @param ddl The Data Definition Language statement for the object, if available
     * @return A well-structured prompt for AI generation focused on business value and object relationships
     */
    @NotNull
    private static String buildDescribePrompt(@NotNull String dbsObjectInfo, @Nullable String ddl) {
        // When ddl is null the second placeholder becomes an empty line, so the prompt keeps the
        // same shape.
        return """
                You are a database expert. Provide a structured, concise and formal description for %s in the database schema.
                Emphasize the business value of this object – explain the purpose and how it is connected with other objects in the schema.
                %s
                Avoid unnecessary details and general commentary. Do not describe physical storage details. Describe this particular object only, do not list typical cases and general ideas.
                """.formatted(dbsObjectInfo, ddl == null ? "" : "DDL for object is " + ddl);
    }

    /**
     * Builds a specialized prompt for SQL query completion assistance
     * @param query The original SQL query the user is editing
     * @param currentPosition The cursor position where completion is needed
     * @return A prompt that guides the AI to generate appropriate SQL fragments at the cursor position
     */
    @NotNull
    private static String buildSQLSuggestionPrompt(@NotNull String query, int currentPosition) {
        // The query is inserted as an argument, not parsed as a format, so a "%" inside it is
        // safe. The offset counts characters from the start of the query, matching cursorPosition.
        return """
                You are a senior SQL expert and intelligent autocomplete assistant.
                
                The user is currently editing the following SQL query:
                %s
                
                The cursor is currently at character offset: %d (counted from the beginning of the query).
                
                Check if the input contains any special SQL comments (like "-- add 3 rows in orders" or "-- remove orders with price > 1000").
                If such a comment exists, follow its instruction instead of providing autocomplete.
                
                Otherwise, your task is to suggest ONLY the next meaningful SQL fragment that continues or improves the query at the current cursor position.
                
                IMPORTANT RULES:
                - NEVER repeat any part of the original query. Your response should only include NEW text.
                - Do NOT return a full query - return only the fragment that should be inserted at the cursor position.
                - If the cursor is after "WHERE", suggest only a condition, not "WHERE" again.
                - Do not use comments in your response.
                
                Examples of CORRECT responses:
                Query: "SELECT * FROM users WHERE"
                Response: "active = true"
                
                Query: "SELECT * FROM orders WHERE total >"
                Response: "100"
                
                Examples of INCORRECT responses:
                Query: "SELECT * FROM users WHERE"
                Response: "SELECT * FROM users WHERE active = true"  // Repeats the original query
                
                Query: "SELECT * FROM orders"
                Response: "WHERE total > 100 ORDER BY date"  // Too much at once
                
                Your response must be a clean, raw SQL fragment with no comments or explanations.
                """.formatted(query, currentPosition);
    }
}
