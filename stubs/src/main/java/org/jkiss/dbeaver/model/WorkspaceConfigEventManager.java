// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.Log;

/**
 * Listeners run when a workspace configuration file is saved.
 */
public class WorkspaceConfigEventManager {
    private static final Log log = Log.getLog(WorkspaceConfigEventManager.class);
    private static final Map<String, List<ConfigChangedListener>> listeners = new ConcurrentHashMap<>();

    public static void addConfigChangedListener(String configName, ConfigChangedListener listener) {
        listeners.computeIfAbsent(configName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void fireConfigChangedEvent(String configName) {
        ConfigChangedEvent event = new ConfigChangedEvent(configName);
        for (ConfigChangedListener listener : listeners.getOrDefault(configName, List.of())) {
            try {
                listener.configChanged(event);
            } catch (Exception e) {
                log.error("Error in listener of configuration " + configName, e);
            }
        }
    }

    public record ConfigChangedEvent(String configName) {
    }

    public interface ConfigChangedListener {
        void configChanged(ConfigChangedEvent event);
    }
}
