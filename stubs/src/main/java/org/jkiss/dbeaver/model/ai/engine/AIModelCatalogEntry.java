// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.EnumSet;
import java.util.Set;

/**
 * What the catalog knows of a model; null values are unknown.
 */
public record AIModelCatalogEntry(
    String name,
    Integer contextWindowSize,
    Double defaultTemperature,
    Integer maxOutputTokens,
    Set<AIModelFeature> features
) {
    public static AIModelCatalogEntry of(AIModel model) {
        return new AIModelCatalogEntry(
            model.name(), model.contextWindowSize(), model.defaultTemperature(), model.maxOutputTokens(), model.features());
    }

    /**
     * The model with what the catalog knows: known catalog values win, features are joined.
     */
    public AIModel enrich(AIModel model) {
        Set<AIModelFeature> allFeatures = EnumSet.noneOf(AIModelFeature.class);
        allFeatures.addAll(model.features());
        if (features != null) {
            allFeatures.addAll(features);
        }
        return new AIModel(
            model.name(),
            contextWindowSize != null ? contextWindowSize : model.contextWindowSize(),
            allFeatures,
            defaultTemperature != null ? defaultTemperature : model.defaultTemperature(),
            model.maxInputTokens() != null ? model.maxInputTokens() : contextWindowSize,
            maxOutputTokens != null ? maxOutputTokens : model.maxOutputTokens(),
            model.description()
        );
    }
}
