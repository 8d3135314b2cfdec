// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.copilot;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Duration;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.utils.AIHttpClient;

/**
 * Client of the GitHub Copilot API. Its account sign-in (at the auth provider URL) is not
 * available here.
 */
public class CopilotClient {
    protected static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();
    protected static final Duration TIMEOUT = Duration.ofSeconds(60);

    protected final String authProviderBaseURL;
    protected final AIHttpClient client = new AIHttpClient(TIMEOUT);

    public CopilotClient(@NotNull String authProviderBaseURL) {
        this.authProviderBaseURL = authProviderBaseURL;
    }
}
