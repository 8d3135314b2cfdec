// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPHiddenObject;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * A column of a table: its name, JDBC type code and type name, whether it takes nulls and whether
 * the database hides it.
 */
public class JDBCTableColumn extends JDBCObject implements DBSEntityAttribute, DBPHiddenObject {
    private final int typeID;
    private final String fullTypeName;
    private final boolean required;
    private final boolean hidden;

    public JDBCTableColumn(JDBCTable table, String name, int typeID, String fullTypeName, boolean required, boolean hidden) {
        super(table.dataSource, table, name);
        this.typeID = typeID;
        this.fullTypeName = fullTypeName;
        this.required = required;
        this.hidden = hidden;
    }

    @Override
    public String getFullTypeName() {
        return fullTypeName;
    }

    /**
     * @return true when the column takes no nulls
     */
    public boolean isRequired() {
        return required;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }
}
