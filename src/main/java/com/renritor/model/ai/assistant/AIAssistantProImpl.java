package com.renritor.model.ai.assistant;

import com.renritor.model.ai.audio.AIAssistantAudio;
import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AIEngineAudio;
import com.renritor.model.ai.audio.AITranscriptResult;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AIAssistantImpl;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityElement;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

/**
 * Both operations build a CUSTOM-scope context from related entities and send the built prompt
 * through generateText with the default configuration, which describes that metadata in the system
 * message and trims the conversation to the engine's context size before sending. Transcription
 * goes through the configured engine when it supports audio.
 */
public class AIAssistantProImpl extends AIAssistantImpl implements AIAssistantPro, AIAssistantAudio {

    @Override
    @NotNull
    public String describe(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBSObject dbsObject,
            @NotNull DBPDataSource dataSource
    ) throws DBException {
        final DBCExecutionContext defaultContext = dataSource.getDefaultInstance().getDefaultContext(monitor, false);
        final String dbsObjectInfo = AIUtils.getDatabaseObjectInfo(dbsObject, true);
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
        final AIDatabaseContext aiContext = new AIDatabaseContext.Builder(new DBSLogicalDataSource(dataSource.getContainer()))
                .setScope(AIDatabaseScope.CUSTOM)
                .setCustomEntities(dbsEntities)
                .setExecutionContext(defaultContext)
                .build();
        final String prompt = buildDescribePrompt(dbsObjectInfo, objectDDL);
        monitor.subTask("Generate description by prompt");
        return requestText(monitor, aiContext, prompt);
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
        final AIDatabaseContext aiContext = new AIDatabaseContext.Builder(new DBSLogicalDataSource(dataSource.getContainer()))
                .setScope(AIDatabaseScope.CUSTOM)
                .setCustomEntities(DBStructUtils.getRelatedDBSEntities(monitor, (DBSObject) sourceObject))
                .setExecutionContext(defaultContext)
                .build();
        String prompt = buildSQLSuggestionPrompt(query, cursorPosition);
        String suggestion = requestText(monitor, aiContext, prompt);

        MessageChunk[] messageChunks = AITextUtils.processAndSplitCompletion(
                monitor, aiContext, AIAssistantRegistry.getInstance().getDescriptor().createSqlFormatter(), suggestion);
        String suggestionText = "";
        String suggestionCode = "";
        // Later chunks overwrite earlier ones, so only the last text chunk and the last code chunk
        // survive. The code is returned when there is any, else the text; with no chunks "" is
        // returned, never null.
        for (MessageChunk chunk: messageChunks) {
            if (chunk instanceof MessageChunk.Code code) {
                suggestionCode = code.text();
            } else if (chunk instanceof MessageChunk.Text text) {
                suggestionText = text.text();
            }
        }
        return suggestionCode.isEmpty() ? suggestionText : suggestionCode;
    }

    /**
     * Sends the prompt as the user message, with the context's metadata in the system message,
     * through the default configuration; the answer must be text.
     */
    @NotNull
    private String requestText(@NotNull DBRProgressMonitor monitor, @NotNull AIDatabaseContext aiContext, @NotNull String prompt) throws DBException {
        AIAssistantResponse response = generateText(
                monitor,
                AISettingsManager.getStaticSettings().getDefaultConfiguration(),
                new AIFunctionContext(monitor, aiContext),
                List.of(AIMessage.userMessage(prompt))
        );
        if (!response.isText()) {
            throw new DBException("AI assistant returned " + response);
        }
        return response.getText();
    }

    @Override
    public boolean supportTranscription() throws DBException {
        BaseCompletionEngine<?> engine = createEngine(AISettingsManager.getStaticSettings().getDefaultConfiguration());
        try {
            return engine instanceof AIEngineAudio;
        } finally {
            engine.close();
        }
    }

    @NotNull
    @Override
    public AITranscriptResult createSpeechTranscription(@NotNull AIAudioStream file) throws DBException {
        BaseCompletionEngine<?> engine = createEngine(AISettingsManager.getStaticSettings().getDefaultConfiguration());
        try {
            if (!(engine instanceof AIEngineAudio audioEngine)) {
                throw new DBException("The configured AI engine does not support transcription");
            }
            return audioEngine.createSpeechTranscription(file);
        } finally {
            engine.close();
        }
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
