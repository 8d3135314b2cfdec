package com.renritor.model.ai.functions;

import com.renritor.model.ai.impl.SampleDataProvider;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIDataExportUtils;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.registry.DataTransferProcessorDescriptor;
import org.jkiss.utils.CommonUtils;

/**
 * AI tool that returns sample rows of one table, provided the table is in the conversation's
 * scope.
 */
public class AIFunctionReadTableData implements AIFunction {

    public static final String PARAM_TABLE = "table";
    public static final String PARAM_LIMIT = "rowCount";
    public static final String PARAM_FORMAT = "format";

    @Override
    public AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> parameters) throws DBException {
        String tableName = JSONUtils.getString(parameters, PARAM_TABLE);
        if (CommonUtils.isEmpty(tableName)) {
            throw new DBException("Table name parameter is missing");
        }
        DBPPreferenceStore preferenceStore = DBWorkbench.getPlatform().getPreferenceStore();
        int defaultRowsCount = preferenceStore.getInt("ai.sampleRowsCount");
        int maxRowsCount = preferenceStore.getInt("ai.maxSampleRowsCount");

        // A missing rowCount falls back to the ai.sampleRowsCount preference.
        int requestedRowCount = CommonUtils.toInt(parameters.get(PARAM_LIMIT), defaultRowsCount);
        // A request over the maximum is capped, not refused. For example, 500 requested with a
        // maximum of 100 reads 100 rows and appends a note.
        boolean reducedByUserLimit = requestedRowCount > maxRowsCount;
        int rowCount = reducedByUserLimit ? maxRowsCount : requestedRowCount;
        // Checked after capping, so a zero or negative request, or a non-positive maximum, is
        // rejected.
        if (rowCount <= 0) {
            throw new DBException("Sample row count must be greater than zero");
        }
        DBSDataContainer table = AIUtils.findTableInContext(context, tableName);

        AIDatabaseContext databaseContext = context.getContext();
        // A null database context is refused. Scope is checked before any data is read.
        if (databaseContext == null || !AIUtils.isObjectInScope(databaseContext, databaseContext.getExecutionContext(), table)) {
            throw new DBException("Table '" + tableName + "' is not in scope. Access restricted.");
        }

        // Defaults to CSV when no format is given.
        DataTransferProcessorDescriptor processor = AIDataExportUtils.getProcessor(CommonUtils.toString(parameters.get(PARAM_FORMAT), "csv"));

        String result = new SampleDataProvider().getSampleData(context.getMonitor(), table, rowCount, processor);
        if (CommonUtils.isEmpty(result)) {
            result = "There is no data for table '" + tableName + "'.";
        }
        // The note is also appended to the "no data" message.
        if (reducedByUserLimit) {
            result += " Requested " + requestedRowCount + " rows, but this was reduced to " + rowCount + " due to the user-configured maximum sample rows limit.";
        }
        return new AIFunctionResult(AIFunctionType.INFORMATION, "Table '" + tableName + "' data is: " + result);
    }
}
