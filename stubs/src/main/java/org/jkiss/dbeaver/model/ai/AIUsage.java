// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Tokens one response used; cached input tokens are counted in the input tokens too.
 */
public record AIUsage(int inputTokens, int cachedInputTokens, int outputTokens, int reasoningTokens) {
}
