// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * One message of a conversation with a model.
 */
public class AIMessage {
}
