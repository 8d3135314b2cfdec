package com.renritor.model.ai.prompt.dt;

import com.renritor.model.ai.assistant.AIAssistantPro;
import com.renritor.model.ai.dt.ResolveTargetTypeResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AITextUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AIPromptResolveDataTypes extends AIPromptAbstract {
    /**
     * Lenient parsing lets the reply carry JSON that strict mode would reject; the same instance
     * renders the example in the prompt.
     */
    public static final Gson GSON_LENIENT = new GsonBuilder().setStrictness(Strictness.LENIENT).create();
    private static final Log log = Log.getLog(AIPromptResolveDataTypes.class);
    private ResolveTargetTypeRequest request;

    /**
     * Asks the default AI configuration for target column types of the requested tables on the
     * target container's data source. Throws if it is not connected, has no default context, or
     * the reply is not text or parses to null.
     */
    public static ResolveTargetTypeResponse resolveTargetType(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPWorkspace workspace,
        @NotNull ResolveTargetTypeRequest request
    ) throws DBException {
        DBPDataSource dataSource = request.targetContainer().getDataSource();
        if (dataSource == null) {
            throw new DBException("Target data source is not connected");
        }
        // The false argument is passed through as given; a null result aborts before any AI call.
        DBCExecutionContext executionContext = DBUtils.getDefaultContext(request.targetContainer(), false);
        if (executionContext == null) {
            throw new DBException("No execution context for target container");
        }
        AIPromptResolveDataTypes prompt = new AIPromptResolveDataTypes(request);

        AIMessage userMessage = AIMessage.userMessage("Provide a list of target types for the given source tables to migrate them to " +
            dataSource.getContainer().getDriver().getFullName() + ".");

        AIAssistantPro assistant = (AIAssistantPro) AIAssistantRegistry
            .getInstance().getAssistant(workspace);
        AIDatabaseContext dbContext = new AIDatabaseContext.Builder(new DBSLogicalDataSource(dataSource.getContainer()))
            .setScope(AIDatabaseScope.CURRENT_DATASOURCE)
            .setExecutionContext(executionContext)
            .build();
        AIFunctionContext functionContext = new AIFunctionContext(monitor, dbContext, prompt);
        AIAssistantResponse result = assistant.generateText(
            monitor,
            AISettingsManager.getStaticSettings().getDefaultConfiguration(),
            functionContext,
            List.of(userMessage)
        );

        if (!result.isText()) {
            throw new DBException("Failed to resolve data types: " + result);
        }

        // extractCode takes the code part of the reply before parsing; malformed JSON surfaces as
        // a Gson runtime exception, not DBException.
        ResolveTargetTypeResponse response = GSON_LENIENT.fromJson(AITextUtils.extractCode(result.getText()), ResolveTargetTypeResponse.class);

        if (response == null) {
            throw new DBException("Failed to resolve target types: empty AI engine response");
        }
        return response;
    }

    @Override
    public String generatorId() {
        return "resolve-types";
    }

    /**
     * No-arg form leaves request null; initializePrompt then only logs an error and adds no
     * instructions.
     */
    public AIPromptResolveDataTypes() {

    }

    public AIPromptResolveDataTypes(ResolveTargetTypeRequest request) throws DBException {
        this.request = request;
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        if (request == null) {
            log.error("Data types resolve prompt is not initialized properly");
            return;
        }
        addInstructions(AIPromptUtils.createGeneralRulesInstructions());

        StringBuilder snapshot = new StringBuilder();
        // A table whose snapshot fails is logged and skipped, so the prompt may list fewer tables
        // than requested.
        for (DTTContainer dttContainer : request.tablesToTransfer()) {
            try {
                snapshot.append(dttContainer.asString(true));
                snapshot.append("\n");
            } catch (DBException e) {
                log.debug("Unexpected error when generating snapshot", e);
            }
        }
        addContexts(
                "The source container is " + request.sourceContainer().getSQLDialect().getDialectName(),
                "Source tables:\n " + snapshot
            )
            .addOutputFormats(
                "Provide the target types in a JSON format.",
                "The table names and column names must be in original case.",
                "Example: " + GSON_LENIENT.toJson(ResolveTargetTypeResponse.example())
            );
    }
}
