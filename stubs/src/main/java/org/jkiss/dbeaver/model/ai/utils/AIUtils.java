// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

/**
 * Helpers of the AI model.
 */
public class AIUtils {
}
