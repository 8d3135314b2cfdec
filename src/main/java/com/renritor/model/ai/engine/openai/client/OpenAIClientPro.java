package com.renritor.model.ai.engine.openai.client;

import java.net.http.HttpRequest;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.openai.OpenAIClientResponses;
import org.jkiss.dbeaver.model.ai.utils.AIHttpRequestFilter;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class OpenAIClientPro extends OpenAIClientResponses {

    public OpenAIClientPro(String baseUrl, List<AIHttpRequestFilter> requestFilters) {
        super(baseUrl, requestFilters);
    }

    /**
     * All texts go in a single POST to baseUrl plus "embeddings". FLOAT encoding is needed so each
     * embedding parses into float[].
     */
    public EmbeddingObjectList embedTexts(DBRProgressMonitor monitor, List<String> texts, String model, int dimension) throws DBException {
        CreateEmbeddings createEmbeddingsDto = new CreateEmbeddings(
                texts,
                model,
                dimension,
                CreateEmbeddings.Encoding.FLOAT
        );


        HttpRequest request = HttpRequest.newBuilder()
                .uri(AIHttpUtils.resolve(baseUrl, "embeddings"))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(createEmbeddingsDto)))
                .timeout(timeout)
                .build();
        // The filters add the token and custom headers. Without them the request goes out
        // unauthenticated.
        String embeddingsJson = client.send(monitor, applyFilters(request));
        return GSON.fromJson(embeddingsJson, EmbeddingObjectList.class);
    }
}
