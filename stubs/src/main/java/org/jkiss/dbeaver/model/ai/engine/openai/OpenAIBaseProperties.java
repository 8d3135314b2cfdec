// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import java.util.Map;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;

/**
 * What the OpenAI engine reads from its properties.
 */
public interface OpenAIBaseProperties extends AIEngineProperties {
    String getEffectiveToken();

    boolean isTokenRequired();

    /**
     * @return the service base URL, or null or empty for the public OpenAI endpoint
     */
    String getEffectiveBaseUrl();

    Map<String, String> getCustomHeaders();
}
