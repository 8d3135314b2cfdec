// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPHiddenObject;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * A column of a table: its name, JDBC type code and whether the database hides it.
 */
public class JDBCTableColumn extends JDBCObject implements DBSEntityAttribute, DBPHiddenObject {
    private final int typeID;
    private final boolean hidden;

    public JDBCTableColumn(JDBCTable table, String name, int typeID, boolean hidden) {
        super(table.dataSource, table, name);
        this.typeID = typeID;
        this.hidden = hidden;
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
