// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * A toolbox that sends its own credentials (headers) to its server.
 */
public interface AIToolboxAuth {
}
