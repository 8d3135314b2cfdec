package com.renritor.model.ai;

/**
 * Each constant carries a human-readable title, exposed through getTitle.
 */
public enum AICompletionJoinRule {
    DEFAULT("Default"),
    JOIN("Explicit JOIN"),
    SUB_QUERY("Sub-queries");

    private final String title;

    AICompletionJoinRule(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
