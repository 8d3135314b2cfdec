// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.Map;

/**
 * A named set of functions.
 */
public interface AIToolbox {
    String getId();

    default String getToolboxId() {
        return getId();
    }

    /**
     * The settings the toolbox is configured with; none by default.
     */
    default Map<String, Object> getToolboxSettings() {
        return Map.of();
    }
}
