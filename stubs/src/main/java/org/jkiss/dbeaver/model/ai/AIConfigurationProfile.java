// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * A named AI configuration: which engine it uses. Engine secrets are kept per profile.
 */
public class AIConfigurationProfile {
    public static final String DEFAULT_PROFILE_ID = "default";

    private final String profileId;
    private final String engineId;

    public AIConfigurationProfile(String profileId, String engineId) {
        this.profileId = profileId;
        this.engineId = engineId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getEngineId() {
        return engineId;
    }
}
