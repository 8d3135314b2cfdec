// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.registry;

import java.util.Map;
import java.util.function.Supplier;

import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;

/**
 * An export format: its id, its exporter and the exporter's default properties.
 */
public class DataTransferProcessorDescriptor {
    private final String id;
    private final Supplier<IStreamDataExporter> exporterFactory;
    private final Map<String, Object> defaultProperties;

    public DataTransferProcessorDescriptor(String id, Supplier<IStreamDataExporter> exporterFactory, Map<String, Object> defaultProperties) {
        this.id = id;
        this.exporterFactory = exporterFactory;
        this.defaultProperties = defaultProperties;
    }

    /**
     * @return the id qualified by the transfer node (stream export)
     */
    public String getFullId() {
        return "stream:" + id;
    }

    public Map<String, Object> getDefaultProperties() {
        return defaultProperties;
    }

    public IStreamDataExporter createExporter() {
        return exporterFactory.get();
    }
}
