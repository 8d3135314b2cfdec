package com.renritor.model.ai.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class AIPreferenceInitializerPro extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        DBPPreferenceStore store = ModelPreferences.getPreferences();
        // The defaults for row counts are 10 sample rows, capped at 200. SQL formatting is off
        // unless the user enables it.
        store.setDefault("ai.enableSuggestion", true);
        store.setDefault("ai.formatSqlQuery", false);
        store.setDefault("ai.sampleRowsCount", 10);
        store.setDefault("ai.maxSampleRowsCount", 200);
    }
}
