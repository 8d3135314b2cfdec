// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.impl.AIEngineRequestFactory;
import org.jkiss.dbeaver.model.ai.impl.TokenCounter;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionPluginDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * The host's assistant. It sends one system message, built from the prompt and a description of
 * the database context's scope, then the conversation, with the plug-in's functions and those of
 * the enabled external toolboxes. While the model calls a function, the function runs and its
 * result goes back as a FUNCTION message, {@value #MAX_FUNCTION_ROUNDS} times at most.
 */
public class AIAssistantImpl implements AIAssistant {
    public static final int MAX_FUNCTION_ROUNDS = 5;

    @NotNull
    @Override
    public AIAssistantResponse generateText(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AIConfigurationProfile configuration,
        @NotNull AIFunctionContext functionContext,
        @NotNull List<AIMessage> messages
    ) throws DBException {
        AIPromptAbstract prompt = functionContext.getPrompt();
        AIDatabaseContext context = functionContext.getContext();
        if (prompt != null && context != null) {
            context = prompt.configureDatabaseContext(new AIDatabaseContext.Builder(context)).build();
            functionContext = new AIFunctionContext(monitor, context, prompt);
        }
        boolean fullDDL = context != null && context.getSchemaGenerationOptions().isSendFullDDL()
            || prompt != null && prompt.hasFeature("fullDDL");
        String systemText = (prompt == null ? "" : prompt.build(context) + "\n\n") + describeDatabaseContext(monitor, context, fullDDL);
        List<AIMessage> conversation = new ArrayList<>();
        if (!systemText.isBlank()) {
            conversation.add(AIMessage.systemMessage(systemText.strip()));
        }
        conversation.addAll(messages);
        List<AIFunctionDescriptor> functions = getAvailableFunctions(functionContext);
        AIEngineRequestFactory requestFactory = new AIEngineRequestFactory(TokenCounter.DEFAULT);
        BaseCompletionEngine<?> engine = createEngine(configuration);
        try {
            for (int round = 0; ; round++) {
                AIEngineResponse response = engine.requestCompletion(
                    monitor, requestFactory.createRequest(conversation, functions, engine.getContextWindowSize(monitor)));
                AIFunctionCall call = response.functionCall();
                if (call == null || round == MAX_FUNCTION_ROUNDS) {
                    return new AIAssistantResponse(response);
                }
                conversation.add(AIMessage.functionMessage(call, callFunction(functionContext, functions, call)));
            }
        } finally {
            engine.close();
        }
    }

    /**
     * The engine of the configuration, made by the factory plugin.xml names for it.
     */
    @NotNull
    protected BaseCompletionEngine<?> createEngine(@NotNull AIConfigurationProfile configuration) throws DBException {
        return AISettingsRegistry.getInstance().createEngine(configuration.getEngineId());
    }

    /**
     * The tables in the context's scope: their DDL, or their names with their columns.
     */
    @NotNull
    protected String describeDatabaseContext(@NotNull DBRProgressMonitor monitor, @Nullable AIDatabaseContext context, boolean fullDDL) throws DBException {
        DBCExecutionContext executionContext = context == null ? null : context.getExecutionContext();
        if (executionContext == null || !(executionContext.getDataSource() instanceof DBSObjectContainer root)) {
            return "";
        }
        List<String> tables = new ArrayList<>();
        describeTables(monitor, context, executionContext, root, fullDDL, tables);
        return tables.isEmpty() ? "" : "Database tables:\n" + String.join("\n", tables);
    }

    private static void describeTables(
        DBRProgressMonitor monitor,
        AIDatabaseContext context,
        DBCExecutionContext executionContext,
        DBSObjectContainer container,
        boolean fullDDL,
        List<String> tables
    ) throws DBException {
        for (DBSObject child : container.getChildren(monitor)) {
            if (child instanceof DBSEntity entity && AIUtils.isObjectInScope(context, executionContext, entity)) {
                tables.add(fullDDL ? AIUtils.getObjectDDL(entity, monitor) : DBUtils.getObjectFullName(entity, DBPEvaluationContext.DML)
                    + entity.getAttributes(monitor).stream().filter(a -> !DBUtils.isHiddenObject(a))
                        .map(a -> a.getName() + " " + a.getFullTypeName()).collect(Collectors.joining(", ", "(", ")")));
            } else if (child instanceof DBSObjectContainer childContainer) {
                describeTables(monitor, context, executionContext, childContainer, fullDDL, tables);
            }
        }
    }

    /**
     * The plug-in's functions that apply in the context, and the functions of the enabled external toolboxes.
     */
    @NotNull
    protected List<AIFunctionDescriptor> getAvailableFunctions(@NotNull AIFunctionContext functionContext) {
        List<AIFunctionDescriptor> functions = new ArrayList<>(AIFunctionPluginDescriptor.getApplicableFunctions(functionContext));
        AIToolboxRegistry toolboxRegistry = AIToolboxRegistry.getInstance();
        for (AIToolboxDescriptor toolbox : toolboxRegistry.getExternalToolboxes()) {
            if (toolboxRegistry.getFunctionSettings().getToolboxSettings(toolbox).isEnabled()) {
                functions.addAll(toolbox.getSupportedFunctions(AIFunctionPurpose.ALL));
            }
        }
        return functions;
    }

    /**
     * Runs the offered function the model called by its full id.
     */
    @NotNull
    private static AIFunctionResult callFunction(
        @NotNull AIFunctionContext functionContext,
        @NotNull List<AIFunctionDescriptor> functions,
        @NotNull AIFunctionCall call
    ) throws DBException {
        for (AIFunctionDescriptor function : functions) {
            if (function.getFullId().equals(call.getFunctionName())) {
                return function.getInstance().callFunction(functionContext, call.getArguments());
            }
        }
        throw new DBException("AI function '" + call.getFunctionName() + "' is not available");
    }
}
