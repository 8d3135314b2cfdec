package com.renritor.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Supported MCP transport types.
 */
public enum McpTransport {
    HTTP("http"),
    STDIO("stdio");

    private final String id;

    McpTransport(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public static McpTransport fromId(@Nullable String id) {
        // Only "stdio", in any letter case, selects STDIO; null or any other value means HTTP.
        return "stdio".equalsIgnoreCase(id) ? STDIO : HTTP;
    }
}
