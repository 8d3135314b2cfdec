package com.renritor.model.ai.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.ai.AISqlJoinRule;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AIPreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // Only defaults are set here; values the user has saved in this store take precedence.
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setDefault("ai.enableSuggestion", true);
        // The join rule is stored as the enum constant's name, so renaming DEFAULT changes the
        // stored text.
        store.setDefault("ai.joinRule", AISqlJoinRule.DEFAULT.name());
        store.setDefault("ai.streamMode", true);
        store.setDefault("ai.useConstraints", false);
        store.setDefault("ai.useForeignKeys", false);
        store.setDefault("ai.formatSqlQuery", false);
        // The default sample size of 10 stays below the ceiling of 200 set next.
        store.setDefault("ai.sampleRowsCount", 10);
        store.setDefault("ai.maxSampleRowsCount", 200);
    }

}
