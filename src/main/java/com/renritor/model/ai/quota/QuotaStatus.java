package com.renritor.model.ai.quota;

import java.time.Instant;

public record QuotaStatus(
    boolean enabled,
    long used,
    long quota,
    long remaining,
    boolean exceeded,
    Instant resetAt,
    long embeddedTokens
) {
    /**
     * A placeholder with the quota off: all counts zero, not exceeded, reset at the epoch.
     */
    public static QuotaStatus EMPTY = new QuotaStatus(false, 0, 0, 0, false, Instant.EPOCH, 0);
}
