// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import java.net.URI;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.utils.CommonUtils;

/**
 * URL helpers of the AI clients.
 */
public class AIHttpUtils {

    /**
     * The URL as given.
     */
    @NotNull
    public static URI resolve(String url) throws DBException {
        if (CommonUtils.isEmptyTrimmed(url)) {
            throw new DBException("Service URL is not specified");
        }
        try {
            return new URI(url.trim());
        } catch (Exception e) {
            throw new DBException("Invalid service URL '" + url + "'", e);
        }
    }

    /**
     * The path under the base URL, which is read as a folder: "http://h/v1" and "http://h/v1/"
     * with "models" both give "http://h/v1/models".
     */
    @NotNull
    public static URI resolve(String baseUrl, @NotNull String path) throws DBException {
        URI base = resolve(baseUrl);
        if (!base.getPath().endsWith("/")) {
            base = resolve(base + "/");
        }
        return base.resolve(path);
    }
}
