package com.renritor.model.ai.functions;

import com.renritor.model.ai.impl.SampleDataProvider;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Function the AI calls to fetch a few rows from one table in the current scope. The result is
 * plain text meant for the model.
 */
public class AIFunctionReadTableSampleRows implements AIFunction {
	private static final Log log = Log.getLog(AIFunctionReadTableSampleRows.class);
	public static final String PARAM_TABLE = "table";
	public static final String PARAM_LIMIT = "rowCount";

	@Override
	public AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> parameters) throws DBException {
		String tableName = JSONUtils.getString(parameters, PARAM_TABLE);
		if (CommonUtils.isEmpty(tableName)) {
			throw new DBException("Table name parameter is missing");
		}

		DBPPreferenceStore preferenceStore = DBWorkbench.getPlatform().getPreferenceStore();
		int defaultRowsCount = preferenceStore.getInt("ai.sampleRowsCount");
		int maxRowsCount = preferenceStore.getInt("ai.maxSampleRowsCount");

		// A missing or unparsable rowCount falls back to the preference default, and anything
		// above the maximum is clamped. For example, 50 requested with a maximum of 20 gives 20,
		// and the reply then says so.
		int requestedRowCount = CommonUtils.toInt(parameters.get(PARAM_LIMIT), defaultRowsCount);
		boolean reducedByUserLimit = requestedRowCount > maxRowsCount;
		int rowCount = reducedByUserLimit ? maxRowsCount : requestedRowCount;
		// This also rejects a zero or negative request, and a maximum that is zero or negative.
		if (rowCount <= 0) {
			throw new DBException("Sample row count must be greater than zero");
		}

		DBSDataContainer table = AIUtils.findTableInContext(context, tableName);

		AIDatabaseContext databaseContext = context.getContext();
		// Resolving the table name is not enough. Without a database context, or outside the
		// allowed scope, the call fails before any data is read.
		if (databaseContext == null || !AIUtils.isObjectInScope(databaseContext, databaseContext.getExecutionContext(), table)) {
			throw new DBException("Table '" + tableName + "' is not in scope. Access restricted.");
		}

		String result = new SampleDataProvider().getSampleData(context.getMonitor(), table, rowCount);
		if (CommonUtils.isEmpty(result)) {
			// Tells the model not to retry for this table. The clamping note can still be appended
			// after it.
			result = "There is no sample data for table '" + tableName + "'. Don't try to get for it again.";
		}
		if (reducedByUserLimit) {
			result += " Requested " + requestedRowCount + " rows, but this was reduced to " + rowCount +
				" due to the user-configured maximum sample rows limit.";
		}

		return new AIFunctionResult(AIFunctionType.INFORMATION, "Table '" + tableName + "' sample data is: " + result);
	}

}
