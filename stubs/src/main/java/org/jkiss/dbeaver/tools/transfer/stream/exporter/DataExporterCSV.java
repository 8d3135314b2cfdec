// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.stream.exporter;

import java.io.IOException;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporterSite;
import org.jkiss.utils.CommonUtils;

/**
 * Writes CSV: a header line of column names (property {@code header}: top or none), then one line
 * a row; cells holding the delimiter, the quote character or a line break are quoted.
 */
public class DataExporterCSV extends StreamExporterAbstract {
    private String delimiter;
    private String quote;
    private String nullString;
    private boolean headerTop;

    @Override
    public void init(IStreamDataExporterSite site) throws DBException {
        super.init(site);
        Map<String, Object> properties = site.getProperties();
        delimiter = CommonUtils.toString(properties.get("delimiter"), ",");
        quote = CommonUtils.toString(properties.get("quoteChar"), "\"");
        nullString = CommonUtils.toString(properties.get("nullString"), "");
        // Any value but none gives a top header here, while DBeaver's CSV exporter also offers a
        // bottom header and both.
        headerTop = !"none".equals(CommonUtils.toString(properties.get("header"), "top"));
    }

    @Override
    public void exportHeader(DBCSession session) throws DBException, IOException {
        if (headerTop) {
            DBDAttributeBinding[] attributes = getSite().getAttributes();
            Object[] names = new Object[attributes.length];
            for (int i = 0; i < attributes.length; i++) {
                names[i] = attributes[i].getName();
            }
            writeLine(names);
        }
    }

    @Override
    public void exportRow(DBCSession session, DBCResultSet resultSet, Object[] row) throws DBException, IOException {
        writeLine(row);
    }

    private void writeLine(Object[] cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            String text = cells[i] == null ? nullString : toText(cells[i]);
            if (text.contains(delimiter) || text.contains(quote) || text.contains("\n") || text.contains("\r")) {
                text = quote + text.replace(quote, quote + quote) + quote;
            }
            line.append(text);
        }
        getWriter().print(line.append('\n'));
    }
}
