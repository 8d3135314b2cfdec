// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.IOException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Writes rows as text into its site's writer: init, header, each row, footer, dispose.
 */
public interface IStreamDataExporter {
    void init(IStreamDataExporterSite site) throws DBException;

    void exportHeader(DBCSession session) throws DBException, IOException;

    void exportRow(DBCSession session, DBCResultSet resultSet, Object[] row) throws DBException, IOException;

    void exportFooter(DBRProgressMonitor monitor) throws DBException, IOException;

    void dispose() throws IOException;
}
