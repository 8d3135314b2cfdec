// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data.json;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * JSON helpers over maps read with Gson.
 */
public class JSONUtils {
    public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    public static final Gson PRETTY_GSON = GSON.newBuilder().setPrettyPrinting().create();

    /**
     * @return the value's text, or null when the key is absent or null
     */
    public static String getString(Map<String, ?> map, String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }

    public static String getString(Map<String, ?> map, String name, String defaultValue) {
        String value = getString(map, name);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the nested object, or an empty map when it is absent or not an object
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObject(Map<String, ?> map, String name) {
        return map.get(name) instanceof Map<?, ?> object ? (Map<String, Object>) object : Map.of();
    }

    /**
     * @return the list's entries as text; empty when the key is absent or not a list
     */
    public static List<String> deserializeStringList(Map<String, ?> map, String name) {
        List<String> result = new ArrayList<>();
        if (map.get(name) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    /**
     * @return the object's entries with their values as text; empty when absent or not an object
     */
    public static Map<String, String> deserializeStringMap(Map<String, ?> map, String name) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map.get(name) instanceof Map<?, ?> object) {
            object.forEach((key, value) -> {
                if (value != null) {
                    result.put(key.toString(), value.toString());
                }
            });
        }
        return result;
    }

    /**
     * @return the JSON object read, or an empty map for an empty input
     */
    public static Map<String, Object> parseMap(Gson gson, Reader reader) {
        Map<String, Object> map = gson.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }
}
