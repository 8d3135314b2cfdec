// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec.plan;

/**
 * The form of a plan's source data: none (only plan nodes), text, JSON, XML, or result sets.
 */
public enum DBCPlanSourceFormat {
    NONE,
    TEXT,
    JSON,
    XML,
    RESULT_SET
}
