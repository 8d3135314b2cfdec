package com.renritor.model.ai.azure;

import com.theokanning.openai.completion.chat.ChatCompletionResult;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.completion.DAIChatMessage;
import org.jkiss.dbeaver.model.ai.openai.OpenAIClient;
import org.jkiss.dbeaver.model.ai.openai.OpenAICompletionEngine;
import org.jkiss.dbeaver.model.ai.openai.OpenAIModel;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AzureAICompletionEngine extends OpenAICompletionEngine {
    private final static Log log = Log.getLog(AzureAICompletionEngine.class);
    private static final String API_VERSION = "2023-05-15";
    /**
     * Context size is probed once per deployment name and cached for the life of the engine. A new
     * deployment name triggers a fresh probe.
     */
    private final Map<String, Integer> deploymentsMaxTokens = new HashMap<>();

    @Override
    public int getMaxContextSize(@NotNull DBRProgressMonitor monitor) {
        // On failure the GPT_TURBO limit is cached, so that deployment is not probed again.
        return deploymentsMaxTokens.computeIfAbsent(AzureSettings.INSTANCE.deployment(), key -> {
            try {
                return computeMaxTokens(monitor);
            } catch (DBException e) {
                log.error("Error computing max tokens", e);
                return OpenAIModel.GPT_TURBO.getMaxTokens();
            }
        });
    }

    @Override
    public boolean hasValidConfiguration() {
        return AzureSettings.INSTANCE.isValidConfiguration();
    }

    @Override
    protected OpenAIClient createClient() throws DBException {
        URI uri = AIHttpUtils.resolve(AzureSettings.INSTANCE.url())
            .resolve("/openai/deployments/" + AzureSettings.INSTANCE.deployment() + "/");
        return new OpenAIClient(uri.toString(), List.of(new AzureRequestFilter(AzureSettings.INSTANCE.token(), API_VERSION)));
    }

    private int computeMaxTokens(@NotNull DBRProgressMonitor monitor) throws DBException {
        // This small request is only there to read the model name the deployment reports. Unknown
        // names map to GPT_TURBO.
        ChatCompletionResult result = complete(monitor, List.of(DAIChatMessage.userMessage("ping")), 40);
        return OpenAIModel.getByName(result.getModel(), OpenAIModel.GPT_TURBO).getMaxTokens();
    }
}
