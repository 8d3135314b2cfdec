// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * How generated SQL joins tables.
 */
public enum AISqlJoinRule {
    DEFAULT,
    JOIN,
    SUB_QUERY
}
