// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.tools.transfer.database;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The mapping of a source column in a data transfer.
 */
public class DatabaseMappingAttribute {
    private final DBSEntityAttribute source;

    public DatabaseMappingAttribute(@NotNull DBSEntityAttribute source) {
        this.source = source;
    }

    @NotNull
    public DBSEntityAttribute getSource() {
        return source;
    }

    /**
     * @return the source column's type with its length or precision
     */
    @NotNull
    public String getSourceType() {
        return source.getFullTypeName();
    }
}
