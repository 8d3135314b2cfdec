package com.renritor.model.ai.engine.gemini.dto;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;

/**
 * A model as the models API describes it; {@code name} is the resource name "models/{id}".
 */
public record GeminiModel(
    String name,
    @Nullable String displayName,
    @Nullable String description,
    @Nullable Integer inputTokenLimit,
    @Nullable Integer outputTokenLimit,
    @Nullable List<String> supportedGenerationMethods,
    @Nullable Double temperature,
    @Nullable Boolean thinking
) {
    private static final String RESOURCE_PREFIX = "models/";

    @NotNull
    public AIModel toAIModel() {
        return toAIModel(null);
    }

    /**
     * The model named by its bare id, with what the catalog knows of it.
     */
    @NotNull
    public AIModel toAIModel(@Nullable AIModelCatalogEntry catalogEntry) {
        Set<AIModelFeature> features = EnumSet.noneOf(AIModelFeature.class);
        // Chat and streaming come together from the one method name; a model without
        // generateContent gets neither.
        if (supportedGenerationMethods != null && supportedGenerationMethods.contains("generateContent")) {
            features.add(AIModelFeature.CHAT);
            features.add(AIModelFeature.STREAMING);
        }
        // A null thinking flag counts as no reasoning.
        if (Boolean.TRUE.equals(thinking)) {
            features.add(AIModelFeature.REASONING);
        }
        // "models/gemini-pro" becomes "gemini-pro"; a name without the prefix is kept whole.
        String id = name.startsWith(RESOURCE_PREFIX) ? name.substring(RESOURCE_PREFIX.length()) : name;
        AIModel model = new AIModel(id, inputTokenLimit, features, temperature, inputTokenLimit, outputTokenLimit, description);
        // Without a catalog entry the model is returned as built here.
        return catalogEntry == null ? model : catalogEntry.enrich(model);
    }
}
