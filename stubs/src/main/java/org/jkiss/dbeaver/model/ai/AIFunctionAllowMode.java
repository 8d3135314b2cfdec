// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Whether a function runs without asking, asks first, or never runs.
 */
public enum AIFunctionAllowMode {
    ALLOW,
    ASK,
    DENY
}
