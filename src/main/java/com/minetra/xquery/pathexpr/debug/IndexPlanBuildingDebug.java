package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.InodeCondition;
import com.minetra.xquery.pathexpr.InodeWithPlan;

/**
 * Index plan optimizer debugging interface to record how index lookups are combined in an index plan.
 */
public interface IndexPlanBuildingDebug {
    /**
     * The two methods record a condition set on an inode and one ANDed onto it.
     */
    void addDebugForSettingCondition(InodeWithPlan inode, InodeCondition condition);

    void addDebugForAndingCondition(InodeWithPlan inode, InodeCondition condition);
}
