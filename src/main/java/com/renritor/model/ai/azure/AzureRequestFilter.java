package com.renritor.model.ai.azure;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.utils.AIHttpRequestFilter;

public class AzureRequestFilter implements AIHttpRequestFilter {
    private final String token;
    private final String version;

    public AzureRequestFilter(String token, String version) {
        this.token = token;
        this.version = version;
    }

    @NotNull
    @Override
    public HttpRequest filter(@NotNull HttpRequest request, boolean setContentType) throws DBException {
        // Builds a new request. Only the method, body and URI carry over (and the Content-Type when
        // it is not to be set); other original headers are dropped in favour of these fixed ones.
        return HttpRequest.newBuilder()
            .uri(this.addVersionParam(request.uri()))
            .method(
                request.method(),
                request.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody())
            )
            .header("Content-Type", setContentType ? "application/json" : request.headers().firstValue("Content-Type").orElse("application/json"))
            .header("Cache-Control", "no-cache")
            .header("api-key", this.token)
            .build();
    }

    @NotNull
    private URI addVersionParam(URI originalUri) throws DBException {
        try {
            String originalQuery = originalUri.getQuery();
            String newQueryParam = "api-version=" + this.version;

            // For example, "a=1" becomes "a=1&api-version=2023-05-15", and an empty query becomes
            // "api-version=2023-05-15".
            String newQuery = (originalQuery == null || originalQuery.isEmpty())
                ? newQueryParam
                : originalQuery + "&" + newQueryParam;

            return new URI(
                originalUri.getScheme(),
                originalUri.getAuthority(),
                originalUri.getPath(),
                newQuery,
                originalUri.getFragment()
            );
        } catch (URISyntaxException e) {
            throw new DBException("Error filtering request", e);
        }
    }
}
