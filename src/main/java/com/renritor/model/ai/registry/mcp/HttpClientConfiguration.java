package com.renritor.model.ai.registry.mcp;

import java.util.Map;

/**
 * Connection settings for one MCP server over HTTP; every header is sent on each request.
 */
public record HttpClientConfiguration(
    String url,
    Map<String, String> headers
) {}
