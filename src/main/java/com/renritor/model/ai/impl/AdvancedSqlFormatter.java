package com.renritor.model.ai.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.impl.SimpleSqlFormatterImpl;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AdvancedSqlFormatter extends SimpleSqlFormatterImpl {

    @Override
    public String formatGeneratedQuery(
        DBRProgressMonitor monitor,
        DBPDataSource dataSource,
        String completionText
    ) {
        // Read on every call, so toggling the preference applies to the next query. Off by
        // default; otherwise the base formatter is used.
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.formatSqlQuery")) {
            return SQLFormatUtils.formatSQL(dataSource, completionText);
        } else {
            return super.formatGeneratedQuery(monitor, dataSource, completionText);
        }
    }
}
