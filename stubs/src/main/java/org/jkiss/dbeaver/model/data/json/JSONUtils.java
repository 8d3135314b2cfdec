// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data.json;

import java.util.Map;

/**
 * Helpers for maps read from JSON.
 */
public class JSONUtils {
    /**
     * @return the value as text, or null when absent
     */
    public static String getString(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }
}
