// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

/**
 * One engine's settings, as its SerDe reads and writes them.
 */
public interface AIEngineSettings {
    AIEngineProperties getProperties();
}
