// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.ai.engine.AIEngineProperties;

/**
 * Older name of settings that hold one properties object.
 */
public class LegacyAISettings<PROPERTIES extends AIEngineProperties>
    extends org.jkiss.dbeaver.model.ai.engine.LegacyAISettings<PROPERTIES> implements AIEngineSettings {

    public LegacyAISettings(PROPERTIES properties) {
        super(properties);
    }
}
