package com.renritor.model.ai.prompt;

import com.renritor.model.ai.assistant.AIAssistantPro;

import java.util.List;
import java.util.Locale;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AIPromptSqlCompletion extends AIPromptAbstract {
    /**
     * Matched case-insensitively by containsNoCompletionMarker, so the model may change its case;
     * the instructions embed it verbatim so the model can echo it exactly.
     */
    static final String NO_COMPLETION_MARKER = "{{NO_COMPLETION}}";
    
    /**
     * Every line refers to the literal {CURSOR} token that readCompletionSuggestion splices into
     * the query; renaming the token in one place but not the other breaks the prompt.
     */
    private static final String[] SQL_COMPLETION_INSTRUCTIONS = {
        "You are an inline SQL autocomplete engine, not a chat assistant. Your whole reply is inserted verbatim at `{CURSOR}`.",
        "Reply with the raw SQL fragment only: no explanations, no comments, no prose, no markdown, no code fences, no lists, and no questions.",
        "Scan the input for special SQL comments and treat them as additional instructions.",
        "Return only the SQL fragment that should be inserted at `{CURSOR}`.",
        "Treat `{CURSOR}` as the exact insertion point. Text on both sides of `{CURSOR}` remains unchanged.",
        "The returned fragment must produce valid SQL when inserted at `{CURSOR}` with no extra edits.",
        "Do not repeat any part of the existing query, especially text that already exists to the right of `{CURSOR}`.",
        "If nothing should be inserted at `{CURSOR}` — the query is already complete, or the required continuation already exists to the right of `{CURSOR}` — reply with exactly `" + NO_COMPLETION_MARKER + "` and nothing else; never explain that the query is complete.",
        "Do not return a full query; supply just the fragment for insertion.",
        "If there is already SQL code around `{CURSOR}`, never return a standalone query, never restart from `SELECT`, and never generate a broad multi-line replacement.",
        "When several continuations are possible (for example many table or column names), pick the single most likely one; never list the alternatives and never ask the user to choose.",
        "If the fragment starts with a keyword that is right before the position, omit the keyword.",
        "If the cursor is right after `WHERE`, suggest only the condition without keywords.",
        "Add `AND` or `OR` keywords if needed.",
        "If the fragment is right after the keyword `JOIN` or `FROM`, suggest table name with condition."
    };

    private static final String[] SQL_COMPLETION_OUTPUT_FORMATS = {
        "A clean, raw SQL fragment with no comments or explanations.",
        "This SQL fragment will be placed exactly at `{CURSOR}`, so it must fit perfectly without any adjustments.",
        "Add spaces, tabulation, new lines to make good formatting if needed, but do not repeat any existing text around `{CURSOR}`.",
    };

    /**
     * Requests an AI completion for the given query at the specified cursor position.
     *
     * @param monitor   progress monitor for the operation.
     * @param workspace the current workspace.
     * @param executionContext the current execution context for schema/scope resolution.
     * @param queryText the SQL query text.
     * @param cursorPosition zero-based cursor position inside the query text.
     * @return the suggested text, or an empty string when AI decides that nothing must be inserted.
     * @throws DBException if the AI assistant is unavailable or returns an unexpected response.
     */
    public static String readCompletionSuggestion(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPWorkspace workspace,
        @NotNull DBCExecutionContext executionContext,
        @NotNull String queryText,
        int cursorPosition
    ) throws DBException {
        // The cast assumes the registry returns an AIAssistantPro for this workspace; any other
        // assistant fails here with ClassCastException.
        AIAssistantPro aiAssistant = (AIAssistantPro) AIAssistantRegistry.getInstance().getAssistant(workspace);
        DBPDataSourceContainer dataSourceContainer = executionContext.getDataSource().getContainer();

        AIContextSettingsDataSource completionSettings = new AIContextSettingsDataSource(dataSourceContainer);
        // Completion refuses to run before schema metadata transfer is confirmed for this
        // connection, so no metadata is sent without that consent.
        if (!completionSettings.isMetaTransferConfirmed()) {
            throw new DBException("AI assistant disabled for " + dataSourceContainer.getName());
        }

        // Scope may be refreshed from the execution context before it is read below, so this call
        // must stay ahead of getScope().
        AIUtils.updateScopeSettingsIfNeeded(completionSettings, dataSourceContainer, executionContext);

        AIDatabaseScope scope = completionSettings.getScope();
        if (scope == null) {
            throw new DBException("AI scope not determined");
        }
        // CUSTOM is narrowed to the current database for completion, so any custom object
        // selection is not used here.
        if (scope == AIDatabaseScope.CUSTOM) {
            scope = AIDatabaseScope.CURRENT_DATABASE;
        }

        DBSLogicalDataSource logicalDataSource = new DBSLogicalDataSource(dataSourceContainer);
        AIDatabaseContext aiContext = new AIDatabaseContext.Builder(logicalDataSource)
            .setExecutionContext(executionContext)
            .setScope(scope)
            .build();

        // This instance is discarded; the prompt actually used is the one created for the function
        // context below.
        new AIPromptSqlCompletion();
        String rawQueryText = queryText;
        // A position past the end skips the marker and the model gets the query without {CURSOR}.
        // A negative position is not guarded here and substring throws
        // StringIndexOutOfBoundsException.
        if (cursorPosition <= queryText.length()) {
            queryText = queryText.substring(0, cursorPosition) + "{CURSOR}" + queryText.substring(cursorPosition);
        }
        AIFunctionContext functionContext = new AIFunctionContext(monitor, aiContext, new AIPromptSqlCompletion());
        AIMessage message = AIMessage.userMessage("Complete the following SQL query: " + queryText);

        AIAssistantResponse suggestion = aiAssistant.generateText(
            monitor,
            AISettingsManager.getStaticSettings().getDefaultConfiguration(),
            functionContext,
            List.of(message)
        );
        if (!suggestion.isText()) {
            throw new DBException("AI assistant returned " + suggestion + " - it cannot be used as suggestion");
        }

        // Checked on the raw reply, before formatting and splitting, so the marker is caught even
        // if those steps would alter it.
        if (containsNoCompletionMarker(suggestion.getText())) {
            return "";
        }

        MessageChunk[] messageChunks = AITextUtils.processAndSplitCompletion(
            monitor,
            aiContext,
            AIAssistantRegistry.getInstance().getDescriptor().createSqlFormatter(),
            suggestion.getText()
        );
        String suggestionText = "";
        String suggestionCode = "";
        // Only the last code chunk and the last text chunk survive; code wins over text when both
        // exist.
        for (MessageChunk chunk : messageChunks) {
            if (chunk instanceof MessageChunk.Code code) {
                suggestionCode = code.text();
            } else if (chunk instanceof MessageChunk.Text text) {
                suggestionText = text.text();
            }
        }
        String suggestionFragment = CommonUtils.isEmpty(suggestionCode) ? suggestionText : suggestionCode;
        // The unmodified query is passed because queryText now holds the {CURSOR} token, which
        // would corrupt the right-context comparison.
        return sanitizeCompletionSuggestion(rawQueryText, cursorPosition, suggestionFragment);
    }

    @Override
    public String generatorId() {
        return "sql-completion";
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        // Context may be null; then data source details are simply omitted from the prompt.
        DBSLogicalDataSource dataSource = context == null ? null : context.getDataSource();

        // Order matters: general rules, then data source context, then completion rules and
        // formats.
        addInstructions(AIPromptUtils.createGeneralRulesInstructions());
        if (dataSource != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(dataSource));
        }
        addInstructions(SQL_COMPLETION_INSTRUCTIONS)
            .addOutputFormats(SQL_COMPLETION_OUTPUT_FORMATS);
    }

    /**
     * Null-tolerant; a null text never counts as containing the marker.
     */
    static boolean containsNoCompletionMarker(@Nullable String text) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(NO_COMPLETION_MARKER.toLowerCase(Locale.ROOT));
    }

    /**
     * Maps blank replies, the marker and phrases a model writes instead of nothing (for example
     * "(empty string)" or "''") to "". Anything else is returned trimmed on both sides.
     */
    static String normalizeCompletionSuggestion(@NotNull String suggestion) {
        String trimmedSuggestion = suggestion.trim();
        if (trimmedSuggestion.isEmpty()) {
            return "";
        }
        if (containsNoCompletionMarker(trimmedSuggestion)) {
            return "";
        }

        String normalizedSuggestion = trimmedSuggestion.toLowerCase(Locale.ROOT);
        return switch (normalizedSuggestion) {
            // Only whole-reply matches are dropped, so "nothing" inside real SQL is kept.
            case "\"\"", "''", "(empty string)", "empty string", "(no output)", "no output", "(nothing)", "nothing" -> "";
            default -> trimmedSuggestion;
        };
    }

    static String sanitizeCompletionSuggestion(@NotNull String queryText, int cursorPosition, @NotNull String suggestion) {
        String normalizedSuggestion = normalizeCompletionSuggestion(suggestion);
        if (CommonUtils.isEmpty(normalizedSuggestion)) {
            return "";
        }

        // Clamps the cursor to [0, length]: -3 becomes 0 and 50 on a 20-char query becomes 20, so
        // substring cannot throw.
        int safeCursorPosition = Math.max(0, Math.min(cursorPosition, queryText.length()));
        String rightContext = queryText.substring(safeCursorPosition);
        String trimmedSuggestion = normalizedSuggestion.stripLeading();
        String trimmedRightContext = rightContext.stripLeading();
        // With only whitespace after the cursor nothing can be duplicated, so the normalized
        // suggestion is returned as is.
        if (trimmedRightContext.isEmpty()) {
            return normalizedSuggestion;
        }

        // Rejects a suggestion that repeats the text after the cursor or is a prefix of it.
        // Example: right context "FROM t" with suggestion "from t WHERE x" gives "", and so does
        // suggestion "FROM".
        if (startsWithIgnoreCase(trimmedSuggestion, trimmedRightContext) || startsWithIgnoreCase(trimmedRightContext, trimmedSuggestion)) {
            return "";
        }
        return normalizedSuggestion;
    }

    /**
     * Case-insensitive prefix test; the length check keeps regionMatches from being asked for a
     * region longer than the text.
     */
    private static boolean startsWithIgnoreCase(@NotNull String text, @NotNull String prefix) {
        return text.length() >= prefix.length() && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
