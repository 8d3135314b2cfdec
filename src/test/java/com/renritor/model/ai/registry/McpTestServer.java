package com.renritor.model.ai.registry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * The real MCP server that .ci/run installs into .mcp-server (server-everything from npm).
 */
final class McpTestServer {
    static final Path DIR = Path.of(".mcp-server").toAbsolutePath();
    static final String SCRIPT = "node_modules/@modelcontextprotocol/server-everything/dist/index.js";

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port; the socket is closed on return so a
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts the streamable HTTP server on 127.0.0.1:port and waits until it accepts connections. */
    static Process startHttp(int port) throws Exception {
        // Output is discarded so an unread pipe cannot fill and stall the server.
        ProcessBuilder builder = new ProcessBuilder("node", "-r", "./loopback.cjs", SCRIPT, "streamableHttp")
            .directory(DIR.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("PORT", String.valueOf(port));
        Process process = builder.start();
        // Up to 300 tries 100 ms apart, about 30 s in all.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return process;
            } catch (IOException e) {
                // A server that already exited will never accept, so fail at once with its exit
                // code.
                if (!process.isAlive()) {
                    throw new IllegalStateException("MCP server exited with " + process.exitValue());
                }
                Thread.sleep(100);
            }
        }
        // Stop the process so it does not outlive a failed start.
        process.destroy();
        throw new IllegalStateException("MCP server did not start on port " + port);
    }

    private McpTestServer() {
    }
}
