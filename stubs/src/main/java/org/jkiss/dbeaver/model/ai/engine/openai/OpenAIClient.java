// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import java.util.List;

import org.jkiss.dbeaver.model.ai.utils.AIHttpRequestFilter;

/**
 * Client of a service that speaks only OpenAI chat completions at its URL, such as an Azure
 * deployment.
 */
public class OpenAIClient extends OpenAIClientResponses {
    public OpenAIClient(String baseUrl, List<AIHttpRequestFilter> requestFilters) {
        super(baseUrl, requestFilters);
    }
}
