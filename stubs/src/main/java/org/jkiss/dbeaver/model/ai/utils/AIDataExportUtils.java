// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.tools.transfer.registry.DataTransferProcessorDescriptor;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;
import org.jkiss.dbeaver.tools.transfer.stream.exporter.DataExporterCSV;
import org.jkiss.dbeaver.tools.transfer.stream.exporter.DataExporterSQL;

/**
 * The export formats a model may ask data in: {@code csv} and {@code sql}.
 */
public class AIDataExportUtils {
    private static final Map<String, DataTransferProcessorDescriptor> PROCESSORS = Map.of(
        "csv", new DataTransferProcessorDescriptor("csv", DataExporterCSV::new,
            Map.of("delimiter", ",", "quoteChar", "\"", "header", "top", "nullString", "")),
        "sql", new DataTransferProcessorDescriptor("sql", DataExporterSQL::new,
            Map.of("rowsInStatement", 10))
    );

    public static DataTransferProcessorDescriptor getProcessor(String id) throws DBException {
        DataTransferProcessorDescriptor processor = PROCESSORS.get(id);
        if (processor == null) {
            throw new DBException("Unsupported data format '" + id + "'. Supported formats: " + String.join(", ", new TreeSet<>(PROCESSORS.keySet())));
        }
        return processor;
    }

    public static IStreamDataExporter createExporter(DataTransferProcessorDescriptor processor) {
        return processor.createExporter();
    }

    /**
     * @return a modifiable copy of the format's default properties
     */
    public static Map<String, Object> getProperties(DataTransferProcessorDescriptor processor) {
        return new LinkedHashMap<>(processor.getDefaultProperties());
    }
}
