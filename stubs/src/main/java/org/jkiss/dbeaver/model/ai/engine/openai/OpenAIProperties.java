// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.utils.CommonUtils;

/**
 * OpenAI settings: an API token (or a ChatGPT account), base URL, model and custom headers.
 * OPENAI_API_KEY and OPENAI_BASE_URL override the stored token and base URL.
 */
public class OpenAIProperties extends BaseAIEngineProperties implements OpenAIBaseProperties {
    public static final String ENV_API_KEY = "OPENAI_API_KEY";
    public static final String ENV_BASE_URL = "OPENAI_BASE_URL";
    public static final String DEFAULT_MODEL = "gpt-4o";

    private static final String OPENAI_TOKEN = "gpt.token";
    private static final String ACCESS_TOKEN = "openai.account.accessToken";
    private static final String REFRESH_TOKEN = "openai.account.refreshToken";

    @SecureProperty
    @SerializedName(OPENAI_TOKEN)
    private String token;
    @SerializedName("gpt.model")
    private String model;
    @SerializedName("gpt.customHeaders")
    private Map<String, String> customHeaders;
    /**
     * Null until the user picks a mode; then true for account sign-in.
     */
    @SerializedName("gpt.userAccountAuthentication")
    protected Boolean userAccountAuthentication;

    /**
     * The account's access token, read from the secrets.
     */
    private transient String accountAccessToken;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getModel() {
        return CommonUtils.isEmpty(model) ? DEFAULT_MODEL : model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return customHeaders == null ? Map.of() : customHeaders;
    }

    public boolean isChatGptAccountAuthentication() {
        return Boolean.TRUE.equals(userAccountAuthentication);
    }

    public void setChatGptAccountAuthentication(boolean accountAuthentication) {
        this.userAccountAuthentication = accountAuthentication;
    }

    /**
     * Whether an account sign-in left its access token in the secrets.
     */
    public boolean isAccountConnected() {
        return !CommonUtils.isEmpty(accountAccessToken);
    }

    protected String getAccountProviderName() {
        return "ChatGPT";
    }

    protected String getAccessTokenSecretId() {
        return ACCESS_TOKEN;
    }

    protected String getRefreshTokenSecretId() {
        return REFRESH_TOKEN;
    }

    @Override
    public List<String> getEnvironmentVariables() {
        return List.of(ENV_API_KEY, ENV_BASE_URL);
    }

    /**
     * The account's access token in account mode, else OPENAI_API_KEY or the stored token.
     */
    @Override
    public String getEffectiveToken() {
        return isChatGptAccountAuthentication() ? accountAccessToken : resolveEnvironmentValue(getToken(), ENV_API_KEY);
    }

    @Override
    public String getEffectiveBaseUrl() {
        return resolveEnvironmentValue(getBaseUrl(), ENV_BASE_URL);
    }

    /**
     * The public endpoint needs a token; a service at another URL may take requests without one.
     */
    @Override
    public boolean isTokenRequired() {
        String baseUrl = getEffectiveBaseUrl();
        return !isChatGptAccountAuthentication()
            && (CommonUtils.isEmpty(baseUrl) || baseUrl.startsWith("https://api.openai.com/"));
    }

    @Override
    public boolean isValidConfiguration() {
        return isChatGptAccountAuthentication()
            ? isAccountConnected()
            : !isTokenRequired() || !CommonUtils.isEmptyTrimmed(getEffectiveToken());
    }

    @Override
    public void resolveSecrets(AIConfigurationProfile profile) throws DBException {
        if (token == null) {
            token = AIUtils.getSecretValueOrDefault(profile, OPENAI_TOKEN, null);
        }
        accountAccessToken = AIUtils.getSecretValueOrDefault(profile, getAccessTokenSecretId(), null);
    }

    @Override
    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.setSecretValue(profile, OPENAI_TOKEN, token);
    }

    @Override
    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, OPENAI_TOKEN);
        AIUtils.deleteSecretValue(profile, getAccessTokenSecretId());
        AIUtils.deleteSecretValue(profile, getRefreshTokenSecretId());
    }
}
