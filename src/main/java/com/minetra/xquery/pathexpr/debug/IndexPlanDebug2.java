/*
 * Plan-debug operations a planner calls: one listener per examined index, then a report of plan
 * creation and either the chosen plan or no plan.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.IndexListView;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomLibraryChild;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.PathStepNode;

public interface IndexPlanDebug2
{
    public IndexDebugListener createIndexDebug(MinetraIndex index, boolean usable);

    public void printCreatingPlan(DomLibraryChild node, IndexListView indexlist);

    public void printUsingPlan(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan, PathStepNode walkRoot);

    public void printNoPlan(XQueryValue top, boolean topLevel);
}
