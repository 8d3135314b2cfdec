package com.renritor.model.ai.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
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
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.exporter.DataExporterCSV;
import org.jkiss.utils.CommonUtils;

/**
 * Caches a CSV sample of each container's first rows, keyed by the container. The sample is
 * fetched again only when the column checksum changes.
 */
public class SampleDataProvider {
    private static final Log log = Log.getLog(SampleDataProvider.class);

    private static final String PROP_HEADER_CASE = "headerCase";
    private static final String HEADER_CASE = "as is";
    private static final String PROP_ROW_DELIMITER = "rowDelimiter";
    private static final String ROW_DELIMITER = "\n";
    private static final Set<JDBCType> EXCLUSIONS = Set.of(
        JDBCType.ARRAY, JDBCType.BINARY, JDBCType.VARBINARY, JDBCType.LONGVARBINARY,
        JDBCType.BLOB, JDBCType.CLOB, JDBCType.NCLOB,
        JDBCType.SQLXML
        );

    private final Map<DBSDataContainer, String> tablesData = new ConcurrentHashMap<>();
    private final Map<DBSDataContainer, Long> tablesChecksum = new ConcurrentHashMap<>();

    public String getSampleData(DBRProgressMonitor monitor, DBSDataContainer dataContainer) throws DBException {
        // Non-entity containers always get checksum 0, so after their first fetch the cached
        // sample is reused. Entities with no attributes also get 0.
        long checksum = 0;
        if (dataContainer instanceof DBSEntity entity) {
            checksum = computeChecksum(entity, monitor);
        }

        // Tables of the same name in other schemas are other containers, with samples of their own.
        Long prevChecksum = tablesChecksum.get(dataContainer);
        // The stored Long is unboxed for the comparison. A missing entry always forces a fetch.
        if (prevChecksum != null && prevChecksum == checksum) {
            return tablesData.get(dataContainer);
        } else {
            String sampleData = fetchSampleData(monitor, dataContainer);
            tablesData.put(dataContainer, sampleData);
            tablesChecksum.put(dataContainer, checksum);
            return sampleData;
        }
    }

    private static String fetchSampleData(DBRProgressMonitor monitor, DBSDataContainer dataContainer) throws DBException {
        // The row limit is read on every fetch. A missing or non-numeric preference falls back to
        // 3 rows.
        int maxRows = CommonUtils.toInt(DBWorkbench.getPlatform().getPreferenceStore().getString("ai.sampleRowsCount"), 3);
        final SampleDataCollector dataReceiver = new SampleDataCollector(dataContainer);
        // A failure to open the session or to read leaves as InvocationTargetException to fit the
        // block's signature, so no partial or empty sample is returned and cached.
        DBExecUtils.tryExecuteRecover(monitor, dataContainer.getDataSource(), s -> {
            try (DBCSession session = DBUtils.openUtilSession(monitor, dataContainer, "Fetch sample data")) {
                try {
                    dataContainer.readData(null, session, dataReceiver, null, 0, maxRows, 0, 100);
                } catch (Exception e) {
                    log.error("Error fetching sample data for " + dataContainer.getName(), e);
                    throw new InvocationTargetException(e);
                }
            } catch (DBCException e) {
                throw new InvocationTargetException(e);
            }
        });
        return dataReceiver.getSampleData();
    }

    /**
     * CRC32 over each visible column's name bytes and type ID, in attribute order. Hidden columns
     * are skipped, so changing them keeps the cache.
     */
    private static long computeChecksum(DBSEntity entity, DBRProgressMonitor monitor) throws DBException {
        List<? extends DBSEntityAttribute> attributes = entity.getAttributes(monitor);
        if (attributes == null || attributes.isEmpty()) {
            return 0;
        }
        CRC32 crc32 = new CRC32();
        for (DBSEntityAttribute attribute : attributes) {
            if (DBUtils.isHiddenObject(attribute)) {
                continue;
            }
            crc32.update(attribute.getName().getBytes(StandardCharsets.UTF_8));
            // update(int) feeds only the low 8 bits. For example, type IDs 4 and 260 add the same
            // byte.
            crc32.update(attribute.getTypeID());
        }
        return crc32.getValue();
    }

    /**
     * Receives fetched rows and writes them through DataExporterCSV into an in-memory string.
     */
    private static class SampleDataCollector implements DBDDataReceiver {
        private final DataExporterCSV dataExporter;
        private final StringWriter stringWriter;
        private final DBSDataContainer dataContainer;
        /**
         * Counts rows handed to the exporter. The header alone does not count.
         */
        private final AtomicInteger sampleCount = new AtomicInteger(0);

        public SampleDataCollector(DBSDataContainer dataContainer) {
            this.dataExporter = new DataExporterCSV();
            this.stringWriter = new StringWriter();
            this.dataContainer = dataContainer;
        }

        public String getSampleData() {
            // With zero counted rows, the header written in fetchStart is discarded and the result
            // is "".
            if (sampleCount.get() <= 0) {
                return "";
            }
            return stringWriter.toString();
        }

        @Override
        public void fetchStart(@NotNull DBCSession session, @NotNull DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            // Bindings come from the result-set metadata, so the header lists exactly the fetched
            // columns.
            List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
            DBDAttributeBinding[] attributeBindings = attributes.stream()
                .map(it -> new DBDAttributeBindingMeta(dataContainer, session, it))
                .toArray(DBDAttributeBinding[]::new);
            try {
                // The header must be written here, before any fetchRow call. The PrintWriter
                // flushes automatically into the shared StringWriter.
                dataExporter.init(new SampleDataExporterSite(session.getDataSource(),
                    attributeBindings,
                    new PrintWriter(stringWriter, true)
                ));
                dataExporter.exportHeader(session);
            } catch (Exception e) {
                log.error("Error initializing data exporter", e);
                throw new DBCException("Error initializing data exporter", e);
            }
        }

        @Override
        public void fetchRow(@NotNull DBCSession session, @NotNull DBCResultSet resultSet) throws DBCException {
            try {
                List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
                Object[] row = new Object[attributes.size()];
                // A row is dropped only when every column has an excluded type. Otherwise excluded
                // columns stay as null cells, so each CSV line keeps the header's column count.
                boolean shouldBeSkipped = true;
                for (int i = 0; i < attributes.size(); i++) {
                    DBCAttributeMetaData attr = attributes.get(i);
                    // valueOf throws IllegalArgumentException for a vendor type code with no
                    // JDBCType; such columns are not excluded.
                    JDBCType type;
                    try {
                        type = JDBCType.valueOf(attr.getTypeID());
                    } catch (IllegalArgumentException e) {
                        type = null;
                    }

                    // Array, binary, LOB and XML values are never read; they are blanked instead.
                    if (type != null && EXCLUSIONS.contains(type)) {
                        row[i] = null;
                    } else {
                        row[i] = resultSet.getAttributeValue(attr.getName());
                        shouldBeSkipped = false;
                    }
                }
                if (shouldBeSkipped) {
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
        public void fetchEnd(@NotNull DBCSession session, @NotNull DBCResultSet resultSet) throws DBCException {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Exporter site that only writes text to the given writer. There is no output stream or file,
     * and binary content is dropped.
     */
    private static class SampleDataExporterSite implements IStreamDataExporterSite {
        private final DBPNamedObject source;
        private final DBDAttributeBinding[] attributes;
        private final PrintWriter writer;

        private SampleDataExporterSite(DBPNamedObject source, DBDAttributeBinding[] attributes, PrintWriter writer) {
            this.source = source;
            this.attributes = attributes;
            this.writer = writer;
        }

        @Override
        public DBPNamedObject getSource() {
            return source;
        }

        @Override
        public DBDDisplayFormat getExportFormat() {
            return DBDDisplayFormat.NATIVE;
        }

        @Override
        public Map<String, Object> getProperties() {
            // Rows end with "\n" and header names are kept as is.
            return Map.of(
                PROP_ROW_DELIMITER, ROW_DELIMITER,
                PROP_HEADER_CASE, HEADER_CASE
            );
        }

        @Override
        public DBDAttributeBinding[] getAttributes() {
            return attributes;
        }

        @Override
        public OutputStream getOutputStream() {
            return null;
        }

        @Nullable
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

        @Override
        public void writeBinaryData(@NotNull DBDContentStorage cs) throws IOException {
            // do nothing
        }

        @NotNull
        @Override
        public String getOutputEncoding() {
            // Only reported to the exporter. The text itself stays in a Java string.
            return StandardCharsets.UTF_8.displayName();
        }
    }
}
