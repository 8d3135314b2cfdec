// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.exec.plan;

import java.util.List;
import java.util.Map;

import org.jkiss.code.Nullable;

/**
 * A query's execution plan, as the database gave it.
 */
public interface DBCPlan {
    DBCPlanSourceFormat getPlanSourceDataFormat();

    /**
     * @return the plan text (TEXT, JSON, XML), a result set or a list of them (RESULT_SET), or null
     */
    @Nullable
    Object getPlanSourceData();

    List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options);
}
