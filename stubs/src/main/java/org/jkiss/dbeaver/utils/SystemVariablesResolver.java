// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.utils;

/**
 * Resolves a variable from the system properties, else from the environment.
 */
public class SystemVariablesResolver implements GeneralUtils.IVariableResolver {
    public static final SystemVariablesResolver INSTANCE = new SystemVariablesResolver();

    @Override
    public String get(String name) {
        // Only system properties and the environment are read here, while DBeaver's resolver also
        // supplies its own variables, such as the home and workspace folders.
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
