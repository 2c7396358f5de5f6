package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;

import java.util.List;

/**
 * Match with an explicit index. This index can later be lookedup in an
 * {@link InodeIndexLookup} or {@link InodeFTLookup}.
 */
final class ExplicitIndexMatch extends IndexMatch {

	/**
	 * Constructor.
	 * 
	 * @param index
	 *            index for a given step in a (sub)path
	 * @param root
	 *            step in the index related to the current step in the path
	 * @param spec
	 *            step in the index for the current value
	 * @param prev
	 *            index match for the previous pathsteps
	 * @param nameMatchesExactly
	 *            whether or not the previous step matched exactly
	 * @param matchesCompletePath
	 *            whether or not the match refers to a complete index from its root node
	 * @param slashSlashStep
	 *            whether or not the match has a '//' pathstep associated with it
	 * @param priority
	 *            priority of the index. Indexes with lower priority numbers
	 *            will be used before those indexes with higher priority
	 *            numbers. This will be used when there are multiple indexes
	 *            that match the same data.
	 */
    ExplicitIndexMatch(MinetraIndex index, PISpec root, PISpec spec, IndexMatch prev, boolean nameMatchesExactly, boolean matchesCompletePath, boolean slashSlashStep, int priority) {
        super(index, root, spec, prev, nameMatchesExactly, matchesCompletePath, slashSlashStep, priority);
    }

    /**
     * Create a copy of an existing match. For explicit matches, we can reuse
     * the index without having to look it up again.
     * 
     * @param sourceIndexMatch
     *            Match to be copied. Its index is resued directly.
     * @param root
     *            root of the index that matches this step
     * @param spec
     *            subnode in the index of this step
     * @param prev
     *            previous match
     * @param nameMatchesExactly
     *            whether or not the previous step matched exactly
     * @param matchesCompletePath
     *            whether or not the match refers to the complete index from root
     * @param slashSlashStep
     *            whether or not the match has a '//' pathstep associated with it
     * @param priority
     *            priority of the index
     */
    ExplicitIndexMatch(
            IndexMatch sourceIndexMatch,
            PISpec root,
            PISpec spec,
            IndexMatch prev,
            boolean nameMatchesExactly,
            boolean matchesCompletePath,
            boolean slashSlashStep,
            int priority) {
        super(
                sourceIndexMatch,
                root,
                spec,
                prev,
                nameMatchesExactly,
                matchesCompletePath,
                slashSlashStep,
                priority);
    }

    /**
     * go through the currently available conditions and add them to the index
     * lookup keys
     * 
     * @param context          The runtime context
     * @param preds            The predicates of the current query
     * @param conds            The available index conditions
     * @param parent           The pathnode for which this index match is done
     * @param queryPlanDebug   The buffer in which the query plan is to be written (possibly <code>null</code>)
     * @param orPlan           Whether or not this plan is for a top-level OR-clause 
     * @param pathPlan         The root path plan.
     * @param mvicDebug        Debug information about a match on an index and a list of conditions
     * @return match, or <code>null</code> if no matches were found.
     */
    IndexKeyList getIndexKeyList(XQueryContext context, Predicate[] preds, List<Pnode> conds, PnodePath parent, QueryPlanDebug queryPlanDebug, boolean orPlan, InodePair pathPlan, MatchingValueIndexConditionDebug mvicDebug) {
        ExplicitIndexKeyList keyList = null;
        // value walks the value children of the index root. If there are none, value is null and
        // the loop runs once using the root's type and full-text flag.
        PISpec value = getRoot().getFirstChildValue();
        boolean allowFTCondition = true;
        do {
            Pnode lookupStep = null;
            boolean indexIsFullText = value == null ? getRoot().isFullText() : value.isFullText();
            int indexValueType = value == null ? getRoot().getType() : value.getType();
            int condCtr = 0;
            // The first condition usable for this index value is taken. The loop breaks after it,
            // whether it was accepted or rejected.
            while (condCtr < conds.size()) {
                Pnode cond = conds.get(condCtr);
                lookupStep = cond.indexUsable(context, value, getIndex(), indexValueType, indexIsFullText, preds, false, queryPlanDebug, mvicDebug, pathPlan);
                if (lookupStep == null) {
                    condCtr++;
                    continue;
                }
                // Full-text conditions are accepted only until a range step or a child step that
                // acts as a filter has been added.
                if (allowFTCondition || !(lookupStep.isFTSNode() || lookupStep.isXQFTSNode())) {
                    if (keyList == null)
                        keyList = new ExplicitIndexKeyList(this, preds, new PnodeComparison[conds.size()]);
                    keyList.markConditionAsUsed(condCtr);
                    keyList.getIndexValueTypes().add(Integer.valueOf(indexValueType));
                    // The node returned here may differ from the one indexUsable gave. The checks
                    // below use the returned node.
                    lookupStep = lookupStep.addLookupStepToKeyList(keyList);
                    // Position of the step just added, under which findRangeLimit stores a second
                    // bound.
                    int lookupStepIndex = keyList.getLookupSteps().size() - 1;
                    if (lookupStep.isFTSNode() || lookupStep.isXQFTSNode()) {
                        // FTS node needs special treatment, potentially becoming a filter step
                        keyList.setFullTextNodeIdxToNumIndexValues();
                    } else if (lookupStep.isStartsWithNode() || lookupStep.isLTXNode() || lookupStep.isLEXNode() || lookupStep.isGTXNode() || lookupStep.isGEXNode()) {
                        keyList.setRangeNodeIdxToNumIndexValues();
                        allowFTCondition = false; // from now on, fulltext conditions are not allowed anymore
                    }
                    boolean isUpperBound = cond.isUpperBoundInequality();
                    // The bound test uses the original condition, not the lookup step derived from
                    // it.
                    if (cond.isLowerBoundInequality() || isUpperBound) {
                        findRangeLimit(context, preds, indexValueType, indexIsFullText, conds, value, condCtr, lookupStepIndex, isUpperBound, keyList, pathPlan, queryPlanDebug, mvicDebug);
                    }
                    if (!lookupStep.isComparisonNode() && lookupStep.isChildNode() && lookupStep.getPnodeChildren().isEmpty()) {
                        // This node will have no effect on the index lookup,
                        // since it will be executed separately, as a filter step.
                        // From now on fulltext conditions are not allowed.
                        allowFTCondition = false;
                    }
                } else {
                    // fulltext conditions are no longer allowed; this match fails
                    lookupStep = null;
                }
                break;
            }
            // Every index value must be covered by a usable condition. One uncovered value fails
            // the whole match, even when earlier values matched.
            if (lookupStep == null) {
                // `cond` was not usable on current value, so this (sub)match should fail.
                mvicDebug.addDebugForStoppingMatchOnIndex(this, keyList, null, value, conds);
                return null;
            }
            // Counted only after the step is accepted, so the range and full-text positions set
            // above refer to this step.
            keyList.incrementNumIndexValues();
            mvicDebug.addDebugForAddingLookupStepToMatch(keyList, value, conds);
            value = value == null ? null : value.getNextSiblingValue();
        } while (value != null);
        // Ordering is analysed only once all index values are covered.
        keyList.analyzeOrderBy(mvicDebug, orPlan);
        return keyList;
    }

    /**
     * @return false
     */
    public boolean isImplicit() {
        return false;
    }

    /**
     * Find an upper- or lower bound for the given range condition, and add
     * the limit to the rangeLimits array of the given key list.
     * 
     * @param context
     *            The runtime context
     * @param preds
     *            The predicates of the current query
     * @param indexValueType
     *            The value type of the last matching index condition
     * @param indexIsFullText
     *            True iff the last index value is for a fulltext index
     * @param conds
     *            The array of conditions to search through
     * @param value
     *            The index condition corresponding to the current condition
     * @param startIdx
     *            The condition index, starting from where the search for a
     *            limit is to be continued.
     * @param lookupStepIndex
     *            The index of the associated lookup step in the node list of
     *            the {@link ExplicitIndexKeyList}
     * @param findStartNode
     *            True iff the start condition denotes an upper bound, in which
     *            case a lower bound has to be found.
     * @param keyList    The index lookup keys objects in which the limits are defined.
     * @param pathPlan         The root path plan.
     * @param queryPlanDebug   information about the query plan for debugging.
     * @param mvicDebug    Debug information about a match on an index and a list of conditions
     */
    private void findRangeLimit(
            XQueryContext context,
            Predicate[] preds,
            int indexValueType,
            boolean indexIsFullText,
            List<Pnode> conds,
            PISpec value,
            int startIdx,
            int lookupStepIndex,
            boolean findStartNode,
            ExplicitIndexKeyList keyList,
            InodePair pathPlan,
            QueryPlanDebug queryPlanDebug,
            MatchingValueIndexConditionDebug mvicDebug) {
        PnodeComparison cond1Leaf = conds.get(startIdx).asPnodeComparison();
        // A comparison of subtype 10 without a metadata key gets no second bound, so its range
        // stays open on one side.
        if (cond1Leaf.getSubtype() == 10
                && cond1Leaf.getMetadatakey() == null)
            return;
        // Only conditions after the starting one are searched. The first usable one with a
        // matching limit type is taken and marked used.
        for (int endIdx = startIdx + 1; endIdx < conds.size(); endIdx++) {
            Pnode cond2 = conds.get(endIdx);
            if (cond2.isComparisonNode()) {
                PnodeComparison cond2Leaf = cond2.asPnodeComparison();
                Pnode lookupStep = cond2Leaf.indexUsable(context, value, getIndex(), indexValueType, indexIsFullText, preds, false, queryPlanDebug, mvicDebug, pathPlan);
                // Identity test: the second condition must be usable on the index as it stands,
                // not replaced by another node.
                if (lookupStep == cond2 && cond1Leaf.rangeLimitTypeMatches(cond2Leaf, findStartNode, preds)) {
                    keyList.markConditionAsUsed(endIdx);
                    keyList.setRangeLimit(cond2Leaf, lookupStepIndex);
                    return;
                }
            }
        }
    }
}
