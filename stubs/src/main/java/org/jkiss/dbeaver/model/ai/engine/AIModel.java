// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.EnumSet;
import java.util.Set;

/**
 * A model an engine offers. Null values are unknown.
 */
public record AIModel(
    String name,
    Integer contextWindowSize,
    Set<AIModelFeature> features,
    Double defaultTemperature,
    Integer maxInputTokens,
    Integer maxOutputTokens,
    String description
) {
    public AIModel(String name, Integer contextWindowSize, Set<AIModelFeature> features) {
        this(name, contextWindowSize, features, null, contextWindowSize, null, null);
    }

    public AIModel {
        features = features == null ? Set.of() : Set.copyOf(features);
    }

    /**
     * A copy with the feature added (enabled) or removed.
     */
    public AIModel withFeature(AIModelFeature feature, boolean enabled) {
        Set<AIModelFeature> newFeatures = features.isEmpty() ? EnumSet.noneOf(AIModelFeature.class) : EnumSet.copyOf(features);
        if (enabled) {
            newFeatures.add(feature);
        } else {
            newFeatures.remove(feature);
        }
        return new AIModel(name, contextWindowSize, newFeatures, defaultTemperature, maxInputTokens, maxOutputTokens, description);
    }
}
