// Stand-in for the xAI account sign-in service: account sign-in is not available here.
package com.renritor.model.ai.engine.grok;

import java.time.Duration;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.openai.AIAccountAuthenticator;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Would sign the user in to an xAI account; that service is not rebuilt, so signing in fails.
 */
public class GrokAccountAuthenticator implements AIAccountAuthenticator {
    private final Duration timeout;

    public GrokAccountAuthenticator(Duration timeout) {
        this.timeout = timeout;
    }

    @Override
    public void signIn(DBRProgressMonitor monitor) throws DBException {
        throw new DBException("xAI account sign-in is not available here (timeout " + timeout.toSeconds() + " s)");
    }
}
