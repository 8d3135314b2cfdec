// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDContentStorage;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;

/**
 * Where an exporter writes, and what it exports: the source, its columns and the properties.
 */
public interface IStreamDataExporterSite {
    DBPNamedObject getSource();

    DBDDisplayFormat getExportFormat();

    Map<String, Object> getProperties();

    DBDAttributeBinding[] getAttributes();

    OutputStream getOutputStream();

    Path getOutputFile();

    PrintWriter getWriter();

    void flush() throws IOException;

    void writeBinaryData(DBDContentStorage cs) throws IOException;

    String getOutputEncoding();
}
