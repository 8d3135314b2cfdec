// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Asks the user to confirm an action the model requested.
 */
public interface AIConfirmation {
    boolean confirm(String message);
}
