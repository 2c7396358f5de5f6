package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.ExternalIndexMatch;
import com.minetra.xquery.pathexpr.HashIntersect;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import java.util.List;

/**
 * Callback points for posting information about path expression index optimization to the DebugXmlLogger.
 */
public interface IndexOptimizerDebug extends ConditionDebug {
    /**
     * @return true if this IndexOptimizerDebug instance should be used.
     */
    boolean isEnabled();

    /**
     * Called when any condition in a step is found to match an index and an External Optimizer.
     * 
     * @param match
     *            The combined match.
     * @param eod
     *            The ExternalOptimizerDebug for the External Match
     * @param deferredConditions
     *            Conditions which were not matched and will need to be verified on the resulting nodes
     */
    void onMatchWithExternal(ExternalIndexMatch match, ExternalOptimizerDebugIf eod, List<Pnode> deferredConditions);

    /**
     * Called when any condition in a step is found to match an External Optimizer.
     * 
     * @param match
     *            The match.
     * @param deferredConditions
     *            Conditions which were not matched and will need to be verified on the resulting nodes
     */
    void onMatch(ExternalIndexMatch match, List<Pnode> deferredConditions);

    /**
     * Called when a match on an index stops because no usable condition covers a value.
     * 
     * @param match
     *            The IndexMatch.
     * @param keyList
     *            The IndexKeyList that will be used to build a plan.
     * @param lookupConditionDebug
     *            The lookup condition.
     * @param piSpec
     *            The path spec of the lookup.
     * @param deferredConditions
     *            The conditions which were not matched.
     */
    void onStoppingMatch(IndexMatch match, IndexKeyList keyList, Pnode lookupConditionDebug, PathSpec piSpec,
            List<Pnode> deferredConditions);

    /**
     * Called when an IndexKeyList has been selected for use.
     * 
     * @param keyList
     *            The IndexKeyList that will be used to build a plan.
     * @param piSpec
     *            The path spec of the plan.
     * @param deferredConditions
     *            the conditions not satisfied by the IndexKeyList
     */
    void onIndexKeyListPlan(IndexKeyList keyList, PathSpec piSpec, List<Pnode> deferredConditions);

    /**
     * @return a debug instance for the IndexKeyList logic.
     */
    IndexComparisonsDebugListener getIndexKeyListDebug();

    /**
     * @return a debug instance for a {@link ValueComparisonStep} optimized with an Index.
     */
    IndexDebugListener startIndexDebug(MinetraIndex index, boolean usable, PathSpec piSpec,
            ValueComparisonStep pnodeComparison);

    /**
     * Called when an OrderByDebug is needed for an IndexKeyList.
     */
    OrderByDebug startOrderByDebug(IndexKeyList ikl);

    /**
     * Called when a Pnode is added to a lookup node as a condition to check on its nodes.
     */
    void onAddingConditionToLookupNode(Pnode lookupCondition, AbstractPathStep lookupNode);

    /**
     * Called when a condition of a lookup step is matched.
     */
    void onLookupCondition(AbstractPathStep lookupNode, HashIntersect matchedAlogrithmCondition);
}
