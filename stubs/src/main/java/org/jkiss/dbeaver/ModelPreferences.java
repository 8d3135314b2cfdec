// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class ModelPreferences {
    /**
     * The model's preferences live in the platform's one store.
     */
    public static DBPPreferenceStore getPreferences() {
        return DBWorkbench.getPlatform().getPreferenceStore();
    }
}
