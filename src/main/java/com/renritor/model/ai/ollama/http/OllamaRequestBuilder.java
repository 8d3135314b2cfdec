package com.renritor.model.ai.ollama.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.util.List;

import org.jkiss.dbeaver.model.ai.completion.DAICompletionMessage;
import org.jkiss.dbeaver.model.exec.DBCException;

public class OllamaRequestBuilder {

    public static HttpRequest createHTTPRequest(
            String model,
            String hostname,
            List<DAICompletionMessage> messages,
            Double temperature,
            int contextSize
    ) throws DBCException {
        // Create request JSON
        String requestJson = AIRequest.createRequestJson(
            model,
            messages,
            temperature,
            contextSize
        );

        HttpRequest.Builder builder = HttpRequest.newBuilder();
        // Set up headers for JSON
        builder.header("Content-type", "application/json");

        try {
            URI uri = new URI(hostname).resolve("/api/chat");
            builder.uri(uri);
            builder.POST(HttpRequest.BodyPublishers.ofString(requestJson));
        } catch (URISyntaxException e) {
            throw new DBCException("Incorrect URI", e);
        }

        return builder.build();
    }

    private static class AIRequest {

        public static String createRequestJson(
                String model,
                List<DAICompletionMessage> messageList,
                Double temperature,
                int contextSize
        ) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("model", model);

            // Add AI messages
            JsonArray messages = new JsonArray();
            jsonObject.add("messages", messages);
            for (DAICompletionMessage daiCompletionMessage: messageList) {
                JsonObject messageJson = new JsonObject();

                // Roles are mapped one by one; a role outside these three leaves that message
                // without a "role" key.
                switch (daiCompletionMessage.getRole()) {
                    case SYSTEM -> messageJson.addProperty("role", "system");
                    case USER -> messageJson.addProperty("role", "user");
                    case ASSISTANT -> messageJson.addProperty("role", "assistant");
                }
                messageJson.addProperty("content", daiCompletionMessage.getContent());

                messages.add(messageJson);
            }
            // With streaming off the server answers with one JSON object, which is what
            // callCompletion parses.
            jsonObject.addProperty("stream", false);

            // Add options
            JsonObject options = new JsonObject();
            jsonObject.add("options", options);

            options.addProperty("temperature", temperature);
            // num_ctx sets the model's context window to the configured size, the same size used
            // as the token budget for truncation.
            options.addProperty("num_ctx", contextSize);

            return jsonObject.toString();
        }
    }
}
