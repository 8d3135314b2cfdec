// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.impl;

/**
 * Estimates how many tokens a text takes.
 */
@FunctionalInterface
public interface TokenCounter {
    /** About four characters a token, the usual rate of English text and SQL. */
    TokenCounter DEFAULT = text -> (text.length() + 3) / 4;

    int countTokens(String text);
}
