package com.renritor.model.ai.engine.gemini.dto;

import java.util.List;

import org.jkiss.code.Nullable;

/**
 * Generation parameters of a request; null members are not sent.
 */
public record GeminiGenerationConfig(
    @Nullable Double temperature,
    @Nullable Double topP,
    @Nullable List<String> stopSequences
) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * These stay null until set, so unset members are left out of the request.
         */
        private Double temperature;
        private Double topP;
        private List<String> stopSequences;

        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        /**
         * Null leaves the temperature out, so the model uses its own.
         */
        public Builder optionalTemperature(@Nullable Double temperature) {
            // Given null, this also clears a temperature set earlier.
            this.temperature = temperature;
            return this;
        }

        public Builder topP(double topP) {
            this.topP = topP;
            return this;
        }

        /**
         * Kept as given; null leaves stop sequences out.
         */
        public Builder stopSequences(List<String> stopSequences) {
            this.stopSequences = stopSequences;
            return this;
        }

        public GeminiGenerationConfig build() {
            return new GeminiGenerationConfig(temperature, topP, stopSequences);
        }
    }
}
