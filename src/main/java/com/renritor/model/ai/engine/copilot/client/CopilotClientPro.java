package com.renritor.model.ai.engine.copilot.client;

import com.renritor.model.ai.engine.openai.client.CreateEmbeddings;
import com.renritor.model.ai.engine.openai.client.EmbeddingObjectList;

import java.net.http.HttpRequest;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.copilot.CopilotClient;
import org.jkiss.dbeaver.model.ai.utils.AIHttpUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Adds text embeddings to the base Copilot client, reusing its inherited HTTP client, GSON
 * instance and TIMEOUT.
 */
public class CopilotClientPro extends CopilotClient {
    private static final String EMBEDDING_REQUEST_URL = "https://api.githubcopilot.com/embeddings";

    public CopilotClientPro(@NotNull String authProviderBaseURL) {
        super(authProviderBaseURL);
    }

    /**
     * Embeds a list of texts using the Copilot API.
     *
     * @param token     The authentication token.
     * @param monitor   The progress monitor for tracking the operation.
     * @param texts     The list of texts to embed.
     * @param model     The model to be used for embedding.
     * @param dimension The number of dimensions for the embeddings.
     * @return An EmbeddingObjectList containing the embedded results.
     * @throws DBException If an error occurs during the embedding process.
     */
    @NotNull
    public EmbeddingObjectList embedTexts(
        @NotNull String token,
        @NotNull DBRProgressMonitor monitor,
        @NotNull List<String> texts,
        @NotNull String model,
        int dimension
    ) throws DBException {
        // FLOAT encoding is requested so the returned vectors are plain numbers that map straight
        // onto EmbeddingObjectList.
        CreateEmbeddings createEmbeddingsDto = new CreateEmbeddings(
            texts,
            model,
            dimension,
            CreateEmbeddings.Encoding.FLOAT
        );

        // The endpoint goes through AIHttpUtils.resolve rather than being used as-is. The token
        // travels as a bearer credential, and TIMEOUT bounds the wait for a response.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(AIHttpUtils.resolve(EMBEDDING_REQUEST_URL))
            .header("Content-type", "application/json")
            .header("authorization", "Bearer " + token)
            .header("Editor-Version", "vscode/1.80.1")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(createEmbeddingsDto)))
            .timeout(TIMEOUT).build();

        // Blocks until the reply arrives, with the monitor passed through for progress tracking.
        return GSON.fromJson(client.send(monitor, request), EmbeddingObjectList.class);
    }
}
