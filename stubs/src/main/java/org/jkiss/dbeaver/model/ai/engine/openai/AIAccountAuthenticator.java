// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine.openai;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Signs the user in to an AI service account.
 */
public interface AIAccountAuthenticator {
    void signIn(DBRProgressMonitor monitor) throws DBException;
}
