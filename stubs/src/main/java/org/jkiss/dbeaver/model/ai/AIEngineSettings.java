// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Older name of an engine's settings; the registry handles both.
 */
public interface AIEngineSettings extends org.jkiss.dbeaver.model.ai.engine.AIEngineSettings {
}
