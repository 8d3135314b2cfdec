package com.renritor.model.ai.registry.mcp;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.time.Duration;

import org.jkiss.dbeaver.Log;

public class McpClientFactory {

    private static final Log log = Log.getLog(McpClientFactory.class);

    private static final Duration MCP_HTTP_TIMEOUT = Duration.ofSeconds(5);


    public McpSyncClient buildHttpClient(
        HttpClientConfiguration clientConfiguration
    ){

        // Timeout and headers are applied per request by the customizer, so every call to the
        // server carries them.
        var transport = HttpClientStreamableHttpTransport.builder(clientConfiguration.url())
            .httpRequestCustomizer((builder, method, endpoint, body, context) -> {
                // Caps each HTTP request at five seconds.
                builder.timeout(MCP_HTTP_TIMEOUT);
                clientConfiguration.headers().forEach(builder::header);
            })
            .build();


        return McpClient.sync(transport)
            .loggingConsumer(loggingMessageNotification -> {

                // Server log levels other than error, warning and info, such as debug or critical,
                // all go to debug.
                switch (loggingMessageNotification.level()) {
                    case ERROR -> log.error(loggingMessageNotification.data());
                    case WARNING -> log.warn(loggingMessageNotification.data());
                    case INFO -> log.info(loggingMessageNotification.data());
                    default -> log.debug(loggingMessageNotification.data());
                }
            })
            .progressConsumer(progressNotification -> log.debug(progressNotification.message()))
            .build();
    }


}
