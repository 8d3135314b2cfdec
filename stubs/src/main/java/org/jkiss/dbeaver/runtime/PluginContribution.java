// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.runtime;

import java.util.List;
import java.util.Map;

/**
 * One element of plugin.xml: its name, attributes and child elements.
 */
public record PluginContribution(String element, Map<String, String> attributes, List<PluginContribution> children) {
    public String get(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * Creates an instance of the class named by the given attribute, through its no-argument constructor.
     */
    public <T> T createInstance(String attribute, Class<T> type) {
        try {
            return type.cast(Class.forName(get(attribute)).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + get(attribute) + " for " + element, e);
        }
    }
}
