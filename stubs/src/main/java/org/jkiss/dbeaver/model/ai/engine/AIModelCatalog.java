// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Models known per provider. It has no built-in list: it holds what engines have loaded.
 */
public class AIModelCatalog {
    private static final AIModelCatalog INSTANCE = new AIModelCatalog();

    private final Map<String, Map<String, AIModelCatalogEntry>> providers = new ConcurrentHashMap<>();

    public static AIModelCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * @return the provider's entries by model name; empty when none were loaded
     */
    public Map<String, AIModelCatalogEntry> getCachedModels(String providerId) {
        Map<String, AIModelCatalogEntry> models = providerId == null ? null : providers.get(providerId);
        return models == null ? Map.of() : Map.copyOf(models);
    }

    public void putModel(String providerId, AIModelCatalogEntry entry) {
        providers.computeIfAbsent(providerId, id -> new ConcurrentHashMap<>()).put(entry.name(), entry);
    }
}
