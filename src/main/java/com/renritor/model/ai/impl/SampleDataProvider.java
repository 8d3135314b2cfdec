package com.renritor.model.ai.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.utils.AIDataExportUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeBindingMeta;
import org.jkiss.dbeaver.model.data.DBDContentStorage;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.tools.transfer.registry.DataTransferProcessorDescriptor;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.exporter.DataExporterSQL;

/**
 * Utility class to get sample data from a data container.
 */
public class SampleDataProvider {

    private static final Log log = Log.getLog(SampleDataProvider.class);
    // Types whose values are left out of the sample data
    private static final Set<JDBCType> EXCLUSIONS = Set.of(
        JDBCType.ARRAY,
        JDBCType.BINARY, JDBCType.VARBINARY, JDBCType.LONGVARBINARY,
        JDBCType.BLOB, JDBCType.CLOB, JDBCType.NCLOB,
        JDBCType.SQLXML
    );

    // cached sample data
    private final Map<SampleDataKey, String> tablesData = new ConcurrentHashMap<>();
    // cached checksums
    private final Map<SampleDataKey, Long> tablesChecksum = new ConcurrentHashMap<>();

    public String getSampleData(DBRProgressMonitor monitor, DBSDataContainer dataContainer, int rowCount) throws DBException {
        return getSampleData(monitor, dataContainer, rowCount, AIDataExportUtils.getProcessor("sql"));
    }

    public String getSampleData(DBRProgressMonitor monitor, DBSDataContainer dataContainer, int rowCount, DataTransferProcessorDescriptor processor) throws DBException {
        // Cache entries are per container, row count and export format, so one table asked for in
        // SQL and in another format is fetched twice.
        SampleDataKey key = new SampleDataKey(dataContainer, rowCount, processor.getFullId());

        // Non-entity containers keep checksum 0 and, once cached, are never refetched. Entities
        // without attributes also give 0.
        long checksum = 0;
        if (dataContainer instanceof DBSEntity entity) {
            checksum = computeChecksum(entity, monitor);
        }

        // A cached result is reused only while the column layout checksum is unchanged. Row
        // contents are not part of the checksum, so changed data alone does not refresh it.
        Long prevChecksum = tablesChecksum.get(key);
        if (prevChecksum != null && prevChecksum == checksum) {
            return tablesData.get(key);
        }

        // Fetch fresh sample data and cache it
        String sampleData = fetchSampleData(monitor, dataContainer, rowCount, processor);

        // The two maps are written separately. A reader between the two puts can still see the old
        // checksum.
        tablesData.put(key, sampleData);
        tablesChecksum.put(key, checksum);

        return sampleData;
    }

    /**
     * Reads up to rowCount rows from a data container and exports them with the given processor
     * @param dataContainer data container to get sample data from
     */
    private static String fetchSampleData(
        DBRProgressMonitor monitor,
        DBSDataContainer dataContainer,
        int rowCount,
        DataTransferProcessorDescriptor processor
    ) throws DBException {
        // Initialize data receiver
        try (SampleDataCollector dataReceiver = new SampleDataCollector(dataContainer, processor)) {
            // The session is opened inside the recoverable block, so any retry reads through a
            // fresh session.
            DBExecUtils.tryExecuteRecover(
                monitor,
                dataContainer.getDataSource(),
                param -> {
                    try (DBCSession session = DBUtils.openUtilSession(monitor, dataContainer, "Fetch sample data")) {
                        dataContainer.readData(
                            null,
                            session,
                            dataReceiver,
                            null,
                            0,
                            rowCount,
                            0,
                            100
                        );
                    }
                }
            );

            // Read before the collector is closed, because closing disposes the exporter.
            return dataReceiver.getSampleData();
        }
    }

    private static long computeChecksum(DBSEntity entity, DBRProgressMonitor monitor) throws DBException {
        List<? extends DBSEntityAttribute> attributes = entity.getAttributes(monitor);
        if (attributes == null || attributes.isEmpty()) {
            return 0;
        }

        CRC32 crc32 = new CRC32();

        // Hidden attributes are skipped, so adding or removing one does not invalidate the cache.
        for (DBSEntityAttribute attribute : attributes) {
            if (DBUtils.isHiddenObject(attribute)) {
                continue;
            }
            crc32.update(attribute.getName().getBytes(StandardCharsets.UTF_8));
            // Type ID rather than type name
            crc32.update(attribute.getTypeID());
        }

        return crc32.getValue();
    }

    /**
     * Record equality compares the container with its own equals, so a cache hit needs an equal
     * container object, not just the same table name.
     */
    private record SampleDataKey(
        DBSDataContainer container,
        int rowCount,
        String format
    ) {
    }

    /**
     * Data receiver to collect data from a data container for building sample data
     */
    private static class SampleDataCollector implements DBDDataReceiver {
        private final IStreamDataExporter dataExporter;
        private final Map<String, Object> properties;
        private final StringWriter stringWriter = new StringWriter();
        private final AtomicInteger sampleCount = new AtomicInteger(0);
        private final DBSDataContainer dataContainer;

        public SampleDataCollector(DBSDataContainer dataContainer, DataTransferProcessorDescriptor processor) throws DBException {
            this.dataContainer = dataContainer;
            // Initialize data exporter
            dataExporter = AIDataExportUtils.createExporter(processor);
            properties = AIDataExportUtils.getProperties(processor);
            if (dataExporter instanceof DataExporterSQL) {
                // SQL output only: identifiers keep their case, 10 rows are grouped per statement,
                // and values use native formatting.
                properties.put("identifierCase", "as is");
                properties.put("rowsInStatement", 10);
                properties.put("nativeFormat", true);
            }

        }

        public String getSampleData() {
            // The header is already written by now; if no row was exported, the whole text is
            // dropped and an empty string is returned.
            if (sampleCount.get() <= 0) {
                return "";
            }

            return stringWriter.toString();
        }

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
            // Bindings come from the result set metadata, not from the entity, so they match the
            // columns actually returned.
            DBDAttributeBinding[] attributeBindings = attributes.stream()
                .map(it -> new DBDAttributeBindingMeta(dataContainer, session, it))
                .toArray(DBDAttributeBinding[]::new);
            try {
                dataExporter.init(
                    new SampleDataExporterSite(
                        dataContainer,
                        attributeBindings,
                        new PrintWriter(stringWriter, true),
                        properties
                    )
                );
                dataExporter.exportHeader(session);
            } catch (Exception e) {
                log.error("Error initializing data exporter", e);
                throw new DBCException("Error initializing data exporter", e);
            }
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            try {
                List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
                Object[] row = new Object[attributes.size()];
                boolean shouldBeSkipped = true;
                for (int i = 0; i < attributes.size(); i++) {
                    DBCAttributeMetaData attr = attributes.get(i);
                    JDBCType type;
                    // Vendor-specific type codes have no JDBCType constant and make valueOf throw;
                    // such columns are treated as not excluded.
                    try {
                        type = JDBCType.valueOf(attr.getTypeID());
                    } catch (Throwable e) {
                        type = null;
                    }

                    // Excluded columns stay in the row as null, so the column count still matches
                    // the header.
                    if (type != null && EXCLUSIONS.contains(type)) {
                        row[i] = null;
                    } else {
                        row[i] = resultSet.getAttributeValue(attr.getName());
                        shouldBeSkipped = false;
                    }
                }

                // A row whose columns are all of excluded types is neither exported nor counted.
                if (shouldBeSkipped) {
                    // No data to export
                    return;
                }

                sampleCount.incrementAndGet();
                dataExporter.exportRow(session, resultSet, row);
            } catch (Exception e) {
                log.error("Error exporting row", e);
                throw new DBCException("Error exporting row", e);
            }
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) throws DBCException {
            // Finalize data export
            try {
                // Errors are wrapped so the fetch fails instead of returning a partial export
                // without its footer.
                dataExporter.exportFooter(session.getProgressMonitor());
            } catch (DBException | IOException e) {
                throw new DBCException("Error finalizing data export", e);
            }
        }

        @Override
        public void close() throws DBException {
            try {
                dataExporter.dispose();
            } catch (IOException e) {
                throw new DBException("Error disposing data exporter", e);
            }
        }
    }

    private static class SampleDataExporterSite implements IStreamDataExporterSite {
        private final DBPNamedObject source;
        private final DBDAttributeBinding[] attributes;
        private final PrintWriter writer;
        private final Map<String, Object> properties;

        private SampleDataExporterSite(
            DBPNamedObject source,
            DBDAttributeBinding[] attributes,
            PrintWriter writer,
            Map<String, Object> properties
        ) {
            this.source = source;
            this.attributes = attributes;
            this.writer = writer;
            this.properties = properties;
        }

        @Override
        public DBPNamedObject getSource() {
            return source;
        }

        @Override
        public DBDDisplayFormat getExportFormat() {
            // Native format, so values appear as the database returns them and not in locale
            // display form.
            return DBDDisplayFormat.NATIVE;
        }

        @Override
        public Map<String, Object> getProperties() {
            return properties;
        }

        @Override
        public DBDAttributeBinding[] getAttributes() {
            return attributes;
        }

        /**
         * The exporter writes only through getWriter(); there is no stream and no file.
         */
        @Override
        public OutputStream getOutputStream() {
            return null;
        }

        @Override
        public Path getOutputFile() {
            return null;
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }

        /**
         * Deliberately empty: LOB and binary content never reaches the sample text.
         */
        @Override
        public void writeBinaryData(DBDContentStorage cs) throws IOException {
            // Binary data is not exported
        }

        @Override
        public String getOutputEncoding() {
            return StandardCharsets.UTF_8.displayName();
        }
    }
}
