// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.time.Duration;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;

/**
 * What every engine and the settings registry read from an engine's properties.
 */
public interface AIEngineProperties {
    String getEffectiveModel();

    double getTemperature();

    /**
     * @return the temperature to send, or null to send none
     */
    Double getRequestTemperature();

    int getContextSize();

    Duration getTimeout();

    boolean isValidConfiguration();

    void resolveSecrets(AIConfigurationProfile profile) throws DBException;

    void saveSecrets(AIConfigurationProfile profile) throws DBException;

    void deleteSecrets(AIConfigurationProfile profile) throws DBException;
}
