// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.database;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The mapping of a source table in a data transfer: the table and one mapping for each of its
 * visible columns.
 */
public class DatabaseMappingContainer {
    private final DBSEntity source;
    private final List<DatabaseMappingAttribute> attributeMappings = new ArrayList<>();

    public DatabaseMappingContainer(@NotNull DBRProgressMonitor monitor, @NotNull DBSEntity source) throws DBException {
        this.source = source;
        for (DBSEntityAttribute attribute : source.getAttributes(monitor)) {
            if (!DBUtils.isHiddenObject(attribute)) {
                attributeMappings.add(new DatabaseMappingAttribute(attribute));
            }
        }
    }

    @NotNull
    public DBSEntity getSource() {
        return source;
    }

    @NotNull
    public List<DatabaseMappingAttribute> getAttributeMappings() {
        return attributeMappings;
    }
}
