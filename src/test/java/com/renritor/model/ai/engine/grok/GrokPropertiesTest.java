package com.renritor.model.ai.engine.grok;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrokPropertiesTest {

    @Test
    void settingsFollowTheAuthenticationMode(@TempDir Path workspace) throws Exception {
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());
        // Both values are set as system properties; in API-token mode they take precedence over
        // the stored token and base URL.
        System.setProperty(GrokProperties.ENV_API_KEY, "xai-from-env");
        System.setProperty(GrokProperties.ENV_BASE_URL, "http://127.0.0.1:9/v1");
        GrokProperties properties = new GrokProperties();
        properties.setToken("stored-token");
        properties.setBaseUrl("http://127.0.0.1:8/ignored");

        assertEquals("apiToken", properties.getAuthentication());
        assertEquals("xai-from-env", properties.getEffectiveToken());
        assertEquals("http://127.0.0.1:9/v1", properties.getEffectiveBaseUrl());
        assertTrue(properties.isValidConfiguration());
        // Only account mode creates an authenticator; in token mode this call fails.
        DBException refused = assertThrows(DBException.class, properties::createAccountAuthenticator);
        assertEquals("Account authenticator is not configured for xAI", refused.getMessage());

        properties.setAccountAuthentication(true);
        assertEquals(GrokProperties.AUTHENTICATION_GROK_ACCOUNT, properties.getAuthentication());
        // Account mode uses the stored token and the fixed xAI endpoint, and ignores both
        // properties.
        assertEquals("stored-token", properties.getEffectiveToken(), "the environment is not read in account mode");
        assertEquals("https://api.x.ai/v1", properties.getEffectiveBaseUrl());
        assertFalse(properties.isValidConfiguration(), "no account connected");
        assertInstanceOf(GrokAccountAuthenticator.class, properties.createAccountAuthenticator());
        AIConfigurationProfile profile = new AIConfigurationProfile("default", "grok");
        AIUtils.setSecretValue(profile, "grok.account.accessToken", "access");
        // Account mode is valid only once the access token secret is resolved from the profile.
        properties.resolveSecrets(profile);
        assertTrue(properties.isValidConfiguration());

        // A stored account flag wins over the stored mode name, and the switch writes the flag
        GrokProperties stored = new Gson().fromJson(
            "{\"gpt.userAccountAuthentication\":false,\"grok.authentication\":\"grokAccount\"}", GrokProperties.class);
        // The stored account flag, false here, decides the mode even though the stored mode name
        // is the account one.
        assertEquals("apiToken", stored.getAuthentication());
        // Any name other than the account mode turns the flag off.
        stored.setAuthentication("unknown");
        assertFalse(stored.isAccountAuthentication());
        stored.setAuthentication(GrokProperties.AUTHENTICATION_GROK_ACCOUNT);
        assertTrue(stored.isAccountAuthentication());
    }
}
