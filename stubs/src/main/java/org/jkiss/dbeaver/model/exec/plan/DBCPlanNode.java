// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec.plan;

import java.util.List;

/**
 * One step of an execution plan; its text is its {@code toString()}.
 */
public interface DBCPlanNode {
    /**
     * @return the steps nested in this one, in order
     */
    List<? extends DBCPlanNode> getNested();
}
