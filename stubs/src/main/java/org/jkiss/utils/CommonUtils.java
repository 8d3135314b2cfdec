// Stand-in for the host application's API, which is not available here.
package org.jkiss.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CommonUtils {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.isBlank();
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static <T> T notNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static <T> Collection<T> safeCollection(Collection<T> value) {
        return value == null ? Collections.emptyList() : value;
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        String text = value == null ? null : value.toString();
        return isEmpty(text) ? defaultValue : text;
    }

    public static boolean toBoolean(Object value) {
        return value != null && (value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString().trim()));
    }

    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
