package com.renritor.model.ai.rag;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An engine that turns texts into embedding vectors.
 */
public interface AIEmbeddingGenerator {
    /**
     * The response holds one vector per request text, in the same order.
     */
    @NotNull
    AIEmbeddingResponse embedTexts(@NotNull DBRProgressMonitor monitor, @NotNull AIEmbeddingRequest request) throws DBException;
}
