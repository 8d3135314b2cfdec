// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec.plan;

/**
 * One step of an execution plan; its text is its {@code toString()}.
 */
public interface DBCPlanNode {
}
