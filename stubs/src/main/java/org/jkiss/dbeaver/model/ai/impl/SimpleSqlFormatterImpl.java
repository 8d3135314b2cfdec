// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.AISqlFormatter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Keeps the generated query as the model wrote it, without the blank space around it.
 */
public class SimpleSqlFormatterImpl implements AISqlFormatter {
    @Override
    public String formatGeneratedQuery(DBRProgressMonitor monitor, DBPDataSource dataSource, String completionText) {
        return completionText.strip();
    }
}
