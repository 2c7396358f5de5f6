package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.IndexListView;
import com.minetra.core.index.ElementNameIndex;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.PathStepNode;

import javax.xml.namespace.QName;

/**
 * Callback points for posting information about path expression index optimization to the DebugXmlLogger.
 * 
 */
public interface IndexPlanDebug {

    /**
     * These setters record the inputs and outcome of optimizing one path expression;
     * implementations may ignore them, as the no-op trace does.
     */
    public abstract void setTop(XQueryValue top);

    public abstract void setIndexCount(int size);

    public abstract void setTopLevel(boolean topLevel);

    public abstract void addIndexMatch(IndexMatch indexMatch);

    public abstract void setIndexList(IndexListView indexlist);

    /**
     * Called per element name index, with applies telling whether that index was usable here.
     */
    public abstract void addElementIndex(QName name, boolean applies, ElementNameIndex index);

    /**
     * The initial plan, the optimized plan and the walk root are reported together in one call.
     */
    public abstract void setPlans(AbstractPathStep initialIndexPlan,
            AbstractPathStep optimizedIndexPlan, PathStepNode walkRoot);

    /**
     * Called for a step to be processed.
     * 
     * @param pnode
     *            The index match of the step.
     * @param combinedIndexConditions
     *            A previous index match.
     * @param fallbackStep
     *            The path step.
     * @param index
     *            The element name index.
     * @return A PlanOrLookupNodeDebug instance describing the optimization.
     */
    public abstract PlanOrLookupNodeDebug startStepDebug(IndexMatch pnode, IndexMatch combinedIndexConditions,
            PathStepNode fallbackStep, ElementNameIndex index);

    /**
     * Called after all output has been posted to this IndexPlanDebug.
     */
    public abstract void finish();

}
