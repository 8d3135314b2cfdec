// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import java.net.http.HttpRequest;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.utils.AIHttpRequestFilter;
import org.jkiss.utils.CommonUtils;

/**
 * Adds the bearer token (when there is one), the JSON content type and the custom headers.
 */
public class OpenAIRequestFilter implements AIHttpRequestFilter {
    private final String token;
    private final Map<String, String> customHeaders;

    public OpenAIRequestFilter(String token, Map<String, String> customHeaders) {
        this.token = token;
        this.customHeaders = customHeaders == null ? Map.of() : customHeaders;
    }

    @NotNull
    @Override
    public HttpRequest filter(@NotNull HttpRequest request, boolean setContentType) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(request, (name, value) -> true);
        if (setContentType) {
            builder.setHeader("Content-Type", "application/json");
        }
        if (!CommonUtils.isEmptyTrimmed(token)) {
            builder.setHeader("Authorization", "Bearer " + token.trim());
        }
        customHeaders.forEach(builder::setHeader);
        return builder.build();
    }
}
