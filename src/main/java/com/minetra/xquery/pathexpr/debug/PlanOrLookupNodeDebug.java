/*
 * Receives what the planner records for one step: a note, condition info, plans built per step or
 * per or-branch, and the walk root, and hands out nested debuggers for value-index and external
 * optimizer detail.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.InodePathStep;
import com.minetra.xquery.pathexpr.OrPathNode;
import com.minetra.xquery.pathexpr.PathStepNode;
import com.minetra.xquery.pathexpr.PathStepWithCondition;

import java.util.List;

/**
 * Debug record for one planning step, as returned by startStepDebug.
 */
public interface PlanOrLookupNodeDebug extends ConditionDebug
{
    public abstract void setPlanNote(String note);

    public abstract void setStepInfo(PathStepWithCondition stepInfo);

    /**
     * Value-index condition matching is recorded through the returned object, not through this
     * interface.
     */
    public abstract IndexOptimizerDebug getMatchingValueIndexConditionDebug();

    public abstract ExternalOptimizerDebugIf getExternalOptimizerDebug();

    public abstract void addPlanStep(AbstractPathStep plan, InodePathStep step);

    public abstract void addPlanList(List<AbstractPathStep> plans, OrPathNode orPathNode);

    public abstract void setWalkRoot(PathStepNode walkRoot);
}
