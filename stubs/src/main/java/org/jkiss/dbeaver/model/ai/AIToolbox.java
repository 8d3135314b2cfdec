// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * A named set of functions.
 */
public interface AIToolbox {
    String getId();
}
