// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import java.net.http.HttpRequest;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

/**
 * Adjusts every request a client sends, e.g. adds its credentials.
 */
public interface AIHttpRequestFilter {
    /**
     * @param setContentType false when the request keeps its own Content-Type (a multipart upload)
     * @return the request to send, the given one or a new one
     */
    @NotNull
    HttpRequest filter(@NotNull HttpRequest request, boolean setContentType) throws DBException;
}
