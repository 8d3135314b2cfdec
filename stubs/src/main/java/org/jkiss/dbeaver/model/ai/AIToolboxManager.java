// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.ai.registry.AIFunctionSettings;

/**
 * Owns the toolboxes and the settings they are used with.
 */
public interface AIToolboxManager {
    AIFunctionSettings getFunctionSettings();
}
