// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Where a function is offered: everywhere, or to MCP clients only.
 */
public enum AIFunctionPurpose {
    ALL,
    MCP
}
