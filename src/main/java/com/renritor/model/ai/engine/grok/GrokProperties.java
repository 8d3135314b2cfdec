package com.renritor.model.ai.engine.grok;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.openai.AIAccountAuthenticator;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIProperties;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

/**
 * Grok settings on top of the OpenAI ones. The endpoint is fixed, and there are two auth modes: an
 * API token or an xAI account.
 */
public class GrokProperties extends OpenAIProperties {
    public static final String ENV_API_KEY = "XAI_API_KEY";
    public static final String ENV_BASE_URL = "DBEAVER_AI_GROK_BASE_URL";
    public static final String ENV_MODEL = "DBEAVER_AI_GROK_MODEL";

    public static final String AUTHENTICATION_GROK_ACCOUNT = "grokAccount";

    private static final String ACCESS_TOKEN = "grok.account.accessToken";
    private static final String REFRESH_TOKEN = "grok.account.refreshToken";

    /**
     * Read only while userAccountAuthentication is null. Any value other than "grokAccount" counts
     * as "apiToken".
     */
    @SerializedName("grok.authentication")
    private String grokAuthentication = "apiToken";

    @Override
    @Property(order = 1, password = true, hideExpr = "object.global == false")
    public String getToken() {
        return super.getToken();
    }

    @Override
    public String getBaseUrl() {
        return "https://api.x.ai/v1";
    }

    /**
     * The argument is ignored, so getBaseUrl always returns the xAI endpoint.
     */
    @Override
    public void setBaseUrl(String baseUrl) {
        // The xAI endpoint is fixed.
    }

    /**
     * userAccountAuthentication, once set, takes precedence over the stored grokAuthentication
     * string.
     */
    public String getAuthentication() {
        if (userAccountAuthentication != null) {
            return userAccountAuthentication ? AUTHENTICATION_GROK_ACCOUNT : "apiToken";
        }
        return AUTHENTICATION_GROK_ACCOUNT.equals(grokAuthentication) ? AUTHENTICATION_GROK_ACCOUNT : "apiToken";
    }

    /**
     * Writes to the same field that getAuthentication reads. Unknown values map to API token mode.
     */
    public void setAuthentication(String authentication) {
        if (userAccountAuthentication != null) {
            userAccountAuthentication = AUTHENTICATION_GROK_ACCOUNT.equals(authentication);
        } else {
            grokAuthentication = AUTHENTICATION_GROK_ACCOUNT.equals(authentication) ? AUTHENTICATION_GROK_ACCOUNT : "apiToken";
        }
    }

    public boolean isAccountAuthentication() {
        return AUTHENTICATION_GROK_ACCOUNT.equals(getAuthentication());
    }

    public void setAccountAuthentication(boolean accountAuthentication) {
        setAuthentication(accountAuthentication ? AUTHENTICATION_GROK_ACCOUNT : "apiToken");
    }

    /**
     * Account mode needs a connected account. Token mode needs a non-empty effective token, which
     * may come from XAI_API_KEY.
     */
    public boolean isValidConfiguration() {
        return isAccountAuthentication() ? isAccountConnected() : !CommonUtils.isEmpty(getEffectiveToken());
    }

    public AIAccountAuthenticator createAccountAuthenticator() throws DBException {
        if (!isAccountAuthentication()) {
            throw new DBException("Account authenticator is not configured for " + getAccountProviderName());
        }
        return new GrokAccountAuthenticator(getTimeout());
    }

    protected String getAccountProviderName() {
        return "xAI";
    }

    protected String getAccessTokenSecretId() {
        return ACCESS_TOKEN;
    }

    protected String getRefreshTokenSecretId() {
        return REFRESH_TOKEN;
    }

    public List<String> getEnvironmentVariables() {
        return List.of(ENV_API_KEY, ENV_BASE_URL, ENV_MODEL);
    }

    protected String getEnvironmentModel() {
        return getEnvironmentValue(ENV_MODEL);
    }

    /**
     * XAI_API_KEY is consulted only in API token mode. Account mode uses the stored token as is.
     */
    @Override
    public String getEffectiveToken() {
        return isAccountAuthentication() ? getToken() :
                resolveEnvironmentValue(getToken(), ENV_API_KEY);
    }

    /**
     * The DBEAVER_AI_GROK_BASE_URL override also applies only in API token mode.
     */
    @Override
    public String getEffectiveBaseUrl() {
        return isAccountAuthentication() ? getBaseUrl() :
                resolveEnvironmentValue(getBaseUrl(), ENV_BASE_URL);
    }
}
