// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/**
 * A binding made from a result set column.
 */
public class DBDAttributeBindingMeta extends DBDAttributeBinding {
    private final DBCAttributeMetaData metaAttribute;

    /**
     * This stub ignores the data container and session and keeps only the column, unlike the
     * platform's class, which keeps them.
     */
    public DBDAttributeBindingMeta(DBSDataContainer dataContainer, DBCSession session, DBCAttributeMetaData metaAttribute) {
        this.metaAttribute = metaAttribute;
    }

    @Override
    public String getName() {
        return metaAttribute.getName();
    }
}
