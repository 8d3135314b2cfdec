// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    public interface IVariableResolver {
        String get(String name);
    }

    /**
     * Replaces each {@code ${name}} the resolver knows; unknown variables stay as they are.
     */
    public static String replaceVariables(String string, IVariableResolver resolver) {
        if (string == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(string);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolver.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
