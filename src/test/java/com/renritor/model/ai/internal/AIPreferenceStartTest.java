package com.renritor.model.ai.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.ModelPreferences;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIPreferenceStartTest {

    @Test
    void startAppliesDefaultsAndKeepsSavedValues(@TempDir Path workspace) throws Exception {
        // The saved file must exist before the platform starts, because the start reads it once.
        Files.writeString(workspace.resolve("preferences.properties"), "ai.sampleRowsCount=25\n");
        // Set before the first getPlatform call, which picks the workspace.
        System.setProperty(DBWorkbench.WORKSPACE_PROPERTY, workspace.toString());

        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();

        // Two initializers supply the defaults checked below.
        assertEquals(2, DBWorkbench.getPlatform().getContributions("initializer").size());
        assertTrue(store.getBoolean("ai.enableSuggestion"));
        assertEquals("false", store.getString("ai.formatSqlQuery"));
        assertEquals(200, store.getInt("ai.maxSampleRowsCount"));
        assertEquals("DEFAULT", store.getString("ai.joinRule"));
        assertTrue(store.getBoolean("ai.streamMode"));
        assertEquals("false", store.getString("ai.useConstraints"));
        assertEquals("false", store.getString("ai.useForeignKeys"));
        // The saved 25 replaces the default of 10.
        assertEquals(25, store.getInt("ai.sampleRowsCount"), "a saved value wins over its default");
        // ModelPreferences reads the same store, so it sees the saved value too.
        assertEquals(25, ModelPreferences.getPreferences().getInt("ai.sampleRowsCount"));
    }
}
