// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The HTTP client of the AI clients: a request is cancelled when its monitor is, and an answer
 * other than 2xx fails with the service's text.
 */
public class AIHttpClient implements AutoCloseable {
    private final HttpClient httpClient;

    public AIHttpClient(@NotNull Duration connectTimeout) {
        this.httpClient = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
    }

    @NotNull
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return the body of a 2xx answer
     */
    @NotNull
    public String send(@NotNull DBRProgressMonitor monitor, @NotNull HttpRequest request) throws DBException {
        HttpResponse<String> response = await(monitor, httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()));
        checkStatus(response.statusCode(), response.body());
        return response.body();
    }

    /**
     * @return the lines of a 2xx answer as they arrive (for SSE and NDJSON streams); close it
     */
    @NotNull
    public Stream<String> sendStreaming(@NotNull DBRProgressMonitor monitor, @NotNull HttpRequest request) throws DBException {
        HttpResponse<Stream<String>> response = await(monitor, httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofLines()));
        if (response.statusCode() / 100 != 2) {
            try (Stream<String> lines = response.body()) {
                checkStatus(response.statusCode(), lines.collect(Collectors.joining("\n")));
            }
        }
        return response.body();
    }

    private static void checkStatus(int status, String body) throws DBException {
        if (status / 100 != 2) {
            throw new DBException("Service API error (" + status + "): " + body);
        }
    }

    private static <T> HttpResponse<T> await(DBRProgressMonitor monitor, CompletableFuture<HttpResponse<T>> future) throws DBException {
        try {
            while (true) {
                try {
                    return future.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if (monitor.isCanceled()) {
                        future.cancel(true);
                        throw new DBException("Request cancelled");
                    }
                }
            }
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new DBException("Request interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof IOException ? e.getCause() : e;
            throw new DBException("Request failed: " + cause.getMessage(), cause);
        }
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
