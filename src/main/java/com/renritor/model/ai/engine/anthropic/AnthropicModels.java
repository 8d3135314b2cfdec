package com.renritor.model.ai.engine.anthropic;

import com.renritor.model.ai.engine.anthropic.dto.AnthropicModelDTO;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalog;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.utils.CommonUtils;

public class AnthropicModels {

    public static final String CATALOG_PROVIDER_ID = "anthropic";

    private AnthropicModels() {
    }

    /**
     * Null or empty gives null. Otherwise the name is lowercased with Locale.ROOT so catalog keys
     * match regardless of case or default locale, e.g. "Claude-X" becomes "claude-x".
     */
    public static String getEffectiveModelName(String modelName) {
        if (CommonUtils.isEmpty(modelName)) {
            return null;
        }
        return modelName.toLowerCase(Locale.ROOT);
    }

    /**
     * Looks only at cached catalog entries. A name with no cached entry yields empty rather than a
     * bare model.
     */
    @NotNull
    public static Optional<AIModel> getModelByName(String modelName) {
        String name = getEffectiveModelName(modelName);
        if (name == null) {
            return Optional.empty();
        }

        AIModelCatalogEntry entry = AIModelCatalog.getInstance()
            .getCachedModels(CATALOG_PROVIDER_ID)
            .get(name);

        return Optional.ofNullable(entry)
            .map(metadata -> metadata.enrich(new AIModel(name, null, detectModelFeatures(name))));
    }

    public static AIModel fromApiModel(AnthropicModelDTO model) {
        return fromApiModel(model, null);
    }

    /**
     * A missing or non-positive context length is stored as null, meaning unknown. The capability
     * flags reported by the API are applied after catalog enrichment, so they override it.
     */
    public static AIModel fromApiModel(AnthropicModelDTO model, AIModelCatalogEntry catalogEntry) {
        Integer contextSize = model.contextLength();
        if (contextSize == null || contextSize <= 0) {
            contextSize = null;
        }

        AIModel result = new AIModel(
            model.id(),
            contextSize,
            detectModelFeatures(model.id()),
            0.0,
            contextSize,
            model.maxTokens(),
            null
        );

        if (catalogEntry != null) {
            result = catalogEntry.enrich(result);
        }

        return result
            .withFeature(AIModelFeature.REASONING, model.supports("thinking"))
            .withFeature(AIModelFeature.VISION, model.supports("image_input"))
            .withFeature(AIModelFeature.PDF_INPUT, model.supports("pdf_input"))
            .withFeature(AIModelFeature.STRUCTURED_OUTPUT, model.supports("structured_outputs"));
    }

    @NotNull
    public static Set<AIModelFeature> detectModelFeatures(@NotNull String modelName) {
        return Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING);
    }
}
