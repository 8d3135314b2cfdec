// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.stream.exporter;

import java.io.IOException;
import java.util.StringJoiner;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporterSite;
import org.jkiss.utils.CommonUtils;

/**
 * Writes INSERT statements into the source's full name, grouping up to {@code rowsInStatement}
 * rows in one statement.
 */
public class DataExporterSQL extends StreamExporterAbstract {
    private int rowsInStatement;
    private String insertHead;
    private long rowCount;

    @Override
    public void init(IStreamDataExporterSite site) throws DBException {
        super.init(site);
        rowsInStatement = Math.max(1, CommonUtils.toInt(site.getProperties().get("rowsInStatement"), 10));
    }

    @Override
    public void exportHeader(DBCSession session) throws DBException, IOException {
        StringJoiner columns = new StringJoiner(",", " (", ")");
        for (DBDAttributeBinding attribute : getSite().getAttributes()) {
            columns.add(DBUtils.getQuotedIdentifier(attribute.getName()));
        }
        insertHead = "INSERT INTO " + DBUtils.getObjectFullName(getSite().getSource(), DBPEvaluationContext.DML) + columns + " VALUES\n";
    }

    @Override
    public void exportRow(DBCSession session, DBCResultSet resultSet, Object[] row) throws DBException, IOException {
        if (rowCount % rowsInStatement == 0) {
            getWriter().print(rowCount == 0 ? insertHead : ";\n" + insertHead);
        } else {
            getWriter().print(",\n");
        }
        StringJoiner values = new StringJoiner(",", "\t(", ")");
        for (Object value : row) {
            values.add(toLiteral(value));
        }
        getWriter().print(values);
        rowCount++;
    }

    @Override
    public void exportFooter(DBRProgressMonitor monitor) throws DBException, IOException {
        if (rowCount > 0) {
            getWriter().print(";\n");
        }
        super.exportFooter(monitor);
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return toText(value);
        }
        // Every other value, dates and binary data included, becomes a quoted string here, while
        // DBeaver converts values to SQL by the column's type.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
