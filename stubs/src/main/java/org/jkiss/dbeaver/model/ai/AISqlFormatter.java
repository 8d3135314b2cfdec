// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Formats the SQL a model generated before it is shown or inserted.
 */
public interface AISqlFormatter {
    String formatGeneratedQuery(DBRProgressMonitor monitor, DBPDataSource dataSource, String completionText);
}
