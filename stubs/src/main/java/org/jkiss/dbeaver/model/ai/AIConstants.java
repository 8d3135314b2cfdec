// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Names the host gives AI features.
 */
public class AIConstants {
    /** The tool a model calls for a table's indexes, storage and other details. */
    public static final String AI_TOOL_GET_TABLE_DETAILS = "get_table_details";
}
