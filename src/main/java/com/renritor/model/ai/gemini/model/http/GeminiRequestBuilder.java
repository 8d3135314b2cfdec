package com.renritor.model.ai.gemini.model.http;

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

    /**
     * Builds a POST to the gemini-pro generateContent endpoint, with the messages and generation
     * settings as the JSON body.
     */
    public static HttpRequest createHTTPRequest(String token, List<DAICompletionMessage> messages, Double temperature) throws DBCException {
        String requestJson = AIRequest.createRequestJson(messages, temperature);
        HttpRequest.Builder builder = HttpRequest.newBuilder();
        builder.header("Content-type", "application/json");
        try {
            // The token is URL-encoded because it travels as the key query parameter. Characters
            // such as & or + would otherwise split or alter the query.
            var encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8);
            var uri = new URI("https://generativelanguage.googleapis.com/v1beta/models/gemini-pro:generateContent?key=" + encodedToken);
            builder.uri(uri);
            builder.POST(HttpRequest.BodyPublishers.ofString(requestJson));
        } catch (URISyntaxException e) {
            // can't occur
            throw new DBCException("Incorrect URI", e);
        }
        return builder.build();
    }

    private static class AIRequest {
        public static String createRequestJson(List<DAICompletionMessage> messageList, Double temperature) {

            JsonObject jsonObject = new JsonObject();


            JsonArray contents = new JsonArray();
            jsonObject.add("contents", contents);
            for (DAICompletionMessage daiCompletionMessage : messageList) {
                JsonObject messageJson = new JsonObject();
                // Gemini calls assistant turns "model", and every other role is sent under its own
                // id.
                messageJson.addProperty("role", daiCompletionMessage.role() == DAICompletionMessage.Role.ASSISTANT ? "model" : daiCompletionMessage.role().getId());

                // Each message becomes one content entry holding a single text part.
                JsonArray partsArray = new JsonArray();
                messageJson.add("parts", partsArray);
                JsonObject textElement = new JsonObject();
                textElement.addProperty("text", daiCompletionMessage.content());
                partsArray.add(textElement);

                contents.add(messageJson);
            }

            JsonObject generationConfig = new JsonObject();
            jsonObject.add("generationConfig", generationConfig);

            generationConfig.addProperty("temperature", temperature);
            // topP is fixed at 0.1, while the temperature comes from the caller.
            generationConfig.addProperty("topP", 0.1);
            JsonArray stopSequences = new JsonArray();
            stopSequences.add("#");
            stopSequences.add(";");
            generationConfig.add("stopSequences", stopSequences);

            return jsonObject.toString();
        }

    }
}
