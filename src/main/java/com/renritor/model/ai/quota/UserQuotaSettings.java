package com.renritor.model.ai.quota;

import java.util.Map;

/**
 * Token limits keyed by engine name, with enabled switching the whole quota.
 */
public record UserQuotaSettings(
    boolean enabled,
    Map<String, Long> engineToMaxTokens
) {
}
