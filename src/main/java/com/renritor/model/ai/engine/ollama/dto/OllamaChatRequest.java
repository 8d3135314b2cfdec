package com.renritor.model.ai.engine.ollama.dto;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.utils.CommonUtils;

public record OllamaChatRequest(
    String model,
    List<OllamaChatMessage> messages,
    List<OllamaTool> tools,
    boolean stream,
    OllamaChatOptions options
) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String model;
        private final List<OllamaChatMessage> messages = new ArrayList<>();
        private List<OllamaTool> tools;
        private boolean stream = false;
        private OllamaChatOptions options;

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * A message that carries a function call becomes an assistant message with empty content
         * that holds the call. If its role is FUNCTION, a tool message with the result follows it,
         * named after the function. So one input message can yield two messages, in that order.
         */
        public Builder addMessage(AIMessage message) {
            var functionCall = message.getFunctionCall();
            if (functionCall != null) {
                this.messages.add(new OllamaChatMessage(OllamaRole.ASSISTANT, "", List.of(new OllamaToolCall(functionCall)), null));
                if (message.getRole() == AIMessageType.FUNCTION) {
                    this.messages.add(new OllamaChatMessage(OllamaRole.TOOL, message.getContent(), null, functionCall.getFunctionName()));
                }
            } else {
                // The role comes from OllamaRole.from, which gives null for unmapped types.
                // getImages() must not return null, and an empty image list is sent as null.
                this.messages.add(new OllamaChatMessage(
                    OllamaRole.from(message.getRole()),
                    message.getContent(),
                    null,
                    null,
                    message.getImages().isEmpty() ? null : message.getImages().stream().map(image -> image.data()).toList()
                ));
            }
            return this;
        }

        /**
         * Null or empty functions leave tools null rather than an empty list. A later non-empty
         * call replaces the earlier list.
         */
        public Builder functions(List<AIFunctionDescriptor> functions) {
            if (!CommonUtils.isEmpty(functions)) {
                this.tools = functions.stream()
                    .map(OllamaTool::new)
                    .toList();
            }
            return this;
        }

        /**
         * Messages are appended in input order and accumulate across calls.
         */
        public Builder addMessages(List<AIMessage> messages) {
            for (AIMessage message : messages) {
                this.addMessage(message);
            }
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public Builder options(double temperature, int contextSize) {
            this.options = new OllamaChatOptions(temperature, contextSize);
            return this;
        }

        public OllamaChatRequest build() {
            // Model and options are required, while messages may be empty. Streaming defaults to
            // false.
            if (this.model == null || this.options == null) {
                throw new IllegalStateException("Model and Options must be provided");
            }
            // The record receives the builder's own message list, so messages added after build
            // also appear in the built request.
            return new OllamaChatRequest(model, messages, tools, stream, options);
        }
    }
}
