// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.stream.exporter;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporterSite;

/**
 * Keeps the site an exporter writes to.
 */
public abstract class StreamExporterAbstract implements IStreamDataExporter {
    private IStreamDataExporterSite site;

    @Override
    public void init(IStreamDataExporterSite site) throws DBException {
        this.site = site;
    }

    protected IStreamDataExporterSite getSite() {
        return site;
    }

    protected PrintWriter getWriter() {
        return site.getWriter();
    }

    @Override
    public void exportFooter(DBRProgressMonitor monitor) throws DBException, IOException {
        site.flush();
    }

    @Override
    public void dispose() throws IOException {
        site = null;
    }

    /**
     * @return the value as plain text (numbers without exponent)
     */
    protected static String toText(Object value) {
        return value instanceof BigDecimal decimal ? decimal.toPlainString() : String.valueOf(value);
    }
}
