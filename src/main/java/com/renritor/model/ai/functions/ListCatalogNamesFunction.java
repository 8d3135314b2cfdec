package com.renritor.model.ai.functions;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.AIFunctionVerifier;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.functions.ListStructNamesFunction;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.utils.CommonUtils;

public class ListCatalogNamesFunction extends ListStructNamesFunction {

    public static final Log log = Log.getLog(ListCatalogNamesFunction.class);

    @Override
    public AIFunctionResult callFunction(
        AIFunctionContext context,
        Map<String, Object> parameters
    ) throws DBException {
        AIDatabaseContext aiDatabaseContext = context.getContext();

        // With no connection the function answers with text rather than throwing.
        if (aiDatabaseContext == null) {
            return new AIFunctionResult(AIFunctionType.INFORMATION, "No database connection");
        }

        DBCExecutionContext executionContext = aiDatabaseContext.getExecutionContext();
        DBPDataSource dataSource = executionContext.getDataSource();

        DBPDataSourceInfo info = dataSource.getInfo();

        // Catalogs are listed only when the driver names a catalog term and the data source can
        // list its children. Otherwise the reply is that the driver does not support them.
        if (info.getCatalogTerm() != null && dataSource instanceof DBSObjectContainer objectContainer) {

                // Only children that are catalogs and in scope are kept, named in DDL form.
                List<String> catalogIdentifiers = CommonUtils.safeCollection(objectContainer.getChildren(context.getMonitor()))
                        .stream()
                        .filter(c -> c instanceof DBSCatalog catalog && AIUtils.isCatalogInScope(aiDatabaseContext, executionContext, catalog))
                        .map(c -> DBUtils.getObjectFullName(c, DBPEvaluationContext.DDL))
                        .toList();

                // An empty list means either no catalogs exist or none are in scope, and one
                // message covers both.
                if (catalogIdentifiers.isEmpty()) {
                    return new AIFunctionResult(AIFunctionType.INFORMATION, "No catalogs in the database or catalogs are not supported");
                }

            // Names are joined with commas and no spaces.
            return new AIFunctionResult(AIFunctionType.INFORMATION, String.join(",", catalogIdentifiers));
        } else {
            return new AIFunctionResult(AIFunctionType.INFORMATION, "Catalogs are not supported by driver");
        }
    }

    @Override
    public AIFunctionVerifier.FunctionState getFunctionState(
        AIFunctionContext context,
        AIFunctionDescriptor function
    ) {
        // Offered to the model only when catalogs are a supported child type.
        return isChildTypeSupported(context, DBSCatalog.class)
            ? AIFunctionVerifier.FunctionState.APPLICABLE
            : AIFunctionVerifier.FunctionState.NOT_APPLICABLE;
    }

}
