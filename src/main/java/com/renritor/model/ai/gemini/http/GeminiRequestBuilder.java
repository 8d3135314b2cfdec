package com.renritor.model.ai.gemini.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jkiss.dbeaver.model.ai.completion.DAICompletionMessage;
import org.jkiss.dbeaver.model.exec.DBCException;

public class GeminiRequestBuilder {

    public static HttpRequest createHTTPRequest(
            String token,
            List<DAICompletionMessage> messages,
            Double temperature
    ) throws DBCException {
        // Create request JSON
        String requestJson = AIRequest.createRequestJson(
            messages,
            temperature
        );

        HttpRequest.Builder builder = HttpRequest.newBuilder();
        // Set up headers for JSON
        builder.header("Content-type", "application/json");

        try {
            // Encode token to URL-safe format
            String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8);

            // Construct URI with query parameter
            URI uri = new URI("https://generativelanguage.googleapis.com/v1beta/models/gemini-pro:generateContent"
                              + "?key=" + encodedToken);
            builder.uri(uri);
            builder.POST(HttpRequest.BodyPublishers.ofString(requestJson));
        } catch (URISyntaxException e) {
            // Only the URI built above can raise this; it is rethrown as DBCException so callers
            // deal with one exception type.
            throw new DBCException("Incorrect URI", e);
        }

        return builder.build();
    }

    private static class AIRequest {
        public static String createRequestJson(
                List<DAICompletionMessage> messageList,
                Double temperature
        ) {
            JsonObject jsonObject = new JsonObject();

            // Add AI messages
            JsonArray contents = new JsonArray();
            jsonObject.add("contents", contents);
            // Each message becomes one "contents" entry with a single text part, in list order.
            for (DAICompletionMessage daiCompletionMessage: messageList) {
                JsonObject messageJson = new JsonObject();
                // Gemini names the assistant role "model"
                messageJson.addProperty(
                    "role",
                    daiCompletionMessage.getRole() == DAICompletionMessage.Role.ASSISTANT
                    ? "model"
                    : daiCompletionMessage.getRole().getId()
                );
                // Add AI message parts
                JsonArray partsArray = new JsonArray();
                messageJson.add("parts", partsArray);
                JsonObject textElement = new JsonObject();
                textElement.addProperty("text", daiCompletionMessage.getContent());
                partsArray.add(textElement);


                contents.add(messageJson);
            }

            // Add generation config
            JsonObject generationConfig = new JsonObject();
            jsonObject.add("generationConfig", generationConfig);
            generationConfig.addProperty("temperature", temperature);
            // topP is fixed at 0.1 whatever the temperature, so sampling stays limited to the most
            // likely tokens.
            generationConfig.addProperty("topP", 0.1d);

            JsonArray stopSequences = new JsonArray();
            stopSequences.add("#");
            stopSequences.add(";");
            generationConfig.add("stopSequences", stopSequences);

            return jsonObject.toString();
        }
    }
}
