// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * The AI settings of one connection, as the user saved them in the preferences: the scope, and
 * whether the user agreed that the connection's metadata is sent to the model. Nothing sets a
 * default for that consent, so it stays unconfirmed until the user confirms it.
 */
public class AIContextSettingsDataSource extends AIContextSettings {
    /** "true" once the user confirmed sending the metadata of the data source with this id. */
    public static final String PREF_META_TRANSFER_CONFIRMED = "ai.%s.metaTransferConfirmed";
    /** The {@link AIDatabaseScope} name the user chose for the data source with this id. */
    public static final String PREF_SCOPE = "ai.%s.scope";

    private final boolean metaTransferConfirmed;

    public AIContextSettingsDataSource(DBPDataSourceContainer dataSourceContainer) {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        this.metaTransferConfirmed = store.getBoolean(PREF_META_TRANSFER_CONFIRMED.formatted(dataSourceContainer.getId()));
        setScope(CommonUtils.valueOf(AIDatabaseScope.class, store.getString(PREF_SCOPE.formatted(dataSourceContainer.getId())), null));
    }

    public boolean isMetaTransferConfirmed() {
        return metaTransferConfirmed;
    }
}
