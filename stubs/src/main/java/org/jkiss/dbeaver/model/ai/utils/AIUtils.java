// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

/**
 * Helpers of the AI model.
 */
public class AIUtils {
    public static final double MAX_TEMPERATURE = 2.0;

    /**
     * The secret stored under the key for the profile, else the given default.
     */
    public static String getSecretValueOrDefault(AIConfigurationProfile profile, String key, String defaultValue) throws DBException {
        String value = DBSSecretController.getGlobalSecretController().getPrivateSecretValue(secretKey(profile, key));
        return value == null ? defaultValue : value;
    }

    /**
     * Stores the secret for the profile; null removes it.
     */
    public static void setSecretValue(AIConfigurationProfile profile, String key, String value) throws DBException {
        DBSSecretController.getGlobalSecretController().setPrivateSecretValue(secretKey(profile, key), value);
    }

    public static void deleteSecretValue(AIConfigurationProfile profile, String key) throws DBException {
        setSecretValue(profile, key, null);
    }

    /**
     * The temperature within [0, {@value #MAX_TEMPERATURE}]; a value that is not a number gives 0.
     */
    public static double normalizeTemperature(double temperature) {
        return Double.isNaN(temperature) ? 0.0 : Math.clamp(temperature, 0.0, MAX_TEMPERATURE);
    }

    private static String secretKey(AIConfigurationProfile profile, String key) {
        return "ai/" + (profile == null ? AIConfigurationProfile.DEFAULT_PROFILE_ID : profile.getProfileId()) + "/" + key;
    }
}
