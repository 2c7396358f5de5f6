package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.OrderByDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Type-specific index lookup key, created via an explicit index.
 */
final class ExplicitIndexKeyList extends IndexKeyList {

    /** index of range node in the list of lookup step or -1, if there isn't one */
    private int rangeNodeIdx = -1;

    /** range limits while planning the query */
    private final PnodeComparison[] rangeLimits;

    /** the predicate filter steps in the index lookup plan */
    protected final List<Pnode> filterSteps = new ArrayList<Pnode>();

    /**
     * Constructor
     * @param match index match on which the explicit index keylist will be based.
     * @param preds current query execution predicates
     * @param rangeLimits array for holding range limits
     */
    ExplicitIndexKeyList(final ExplicitIndexMatch match, final Predicate[] preds, final PnodeComparison[] rangeLimits) {
        super(match, preds);
        this.rangeLimits = rangeLimits;
    }

    /**
     * Add predicate filter step to the list of filter steps.
     * @param filterStep A non-null filter step.
     * @hidden
     */
    void addFilterStep(Pnode filterStep) {
        filterSteps.add(filterStep);
    }

    /**
     * Get list of predicate filter steps based on this planned query.
     * @return List of filter steps
     * @hidden
     */
    List<Pnode> getFilterSteps() {
        return filterSteps;
    }

    /**
     * Returns true if a range-condition is present, i.e. if a range node
     * index has been set.
     * 
     * @return true if there's a range condition among the lookup index keys
     */
    boolean hasRangeCondition() {
        // -1 means no range step has been recorded.
        return rangeNodeIdx != -1;
    }

    /**
     * returns the current rangeNodeIdx
     * 
     * @return the current rangeNodeIdx
     */
    int getRangeNodeIdx() {
        return rangeNodeIdx;
    }

    /**
     * store the current length of the list as the position of the range node
     */
    void setRangeNodeIdxToNumIndexValues() {
        // Called before incrementNumIndexValues for the step being added. The stored value is
        // therefore that step's zero-based position, which createLookupNode uses to pick it from
        // lookupSteps.
        rangeNodeIdx = numIndexValues;
    }

    void setRangeLimit(PnodeComparison rangeLimit, int i) {
        // i is the position of the lookup step, not of the condition. The array is sized by the
        // condition count when the key list is created.
        rangeLimits[i] = rangeLimit;
    }

    PnodeComparison[] getRangeLimits() {
        return rangeLimits;
    }

    /**
     * Analyze order-by information.
     * 
     * @param orPlan      <code>true</code> iff this plan is for a top-level OR-clause, in which
     *                   case we cannot even count the order by steps as being satisfied
     */
    void analyzeOrderBy(MatchingValueIndexConditionDebug mvicDebug, boolean orPlan) {
        OrderByDebug  orderByDebug = mvicDebug.createOrderByDebug(this);
        // Without order-by clauses, orderStepsSatisfied, orderByScoreSatisfiedIndex and
        // orderByAscending are left as they were.
        if (orderSpecIndexes.size() == 0) {
            orderByDebug.addDebugForSkippingOrderByAnalysis();
            return;
        }
        orderByDebug.addDebugForOrderingLookupSteps(orderSpecIndexes);
        // in order to return the index in ordered format, the order may start with any of the steps
        // from the index. If any successive steps are unordered they must be checked additionally
        // for every value. Collations and empty-greatest keys cannot be ordered
        // based on indexes.
        PISpec root = match.getRoot();
        PISpec value = root.getFirstChildValue();
        int lclOrderStepsSatisfied = 0;
        int lclOrderByScoreSatisfiedIndex = -1;
        boolean ascendingOrderOptimization = true;
        int numUnsupportedClauses = 0;
        String unsupportedReason = "";
        int satisfiedOrderingComponents = 0;
        int nextOrderingIndex = 0;
        boolean orderingDirectionSet = false;
        for (int stepCtr = 0 ; stepCtr < lookupSteps.size() ; stepCtr++) {
            // value walks the index values in step with lookupSteps. Once it is null, the root's
            // full-text flag is used instead.
            boolean indexIsFullText = value == null ? root.isFullText() : value.isFullText();
            Pnode lookupStep = lookupSteps.get(stepCtr);
            boolean collation = lookupStep.getCollator() != null;
            boolean emptyGreatest = lookupStep.isEmptyGreatest();
            if (collation || emptyGreatest)
                numUnsupportedClauses++;
            Predicate lookupPredicate = lookupStep.getPredicate(preds);
            // An equality whose predicate yields at most one value fixes this key. It therefore
            // cannot disturb the order of later keys.
            boolean equalNonsequence = lookupStep.isEQXNode() && lookupPredicate != null && lookupPredicate.returnsAtMostOneValue();
            orderByDebug.addDebugForNextLookupStep(
                    lookupStep.toString(),
                    lookupStep.getOrderSpecIndex(),
                    stepCtr,
                    equalNonsequence,
                    satisfiedOrderingComponents,
                    nextOrderingIndex,
                    orderingDirectionSet,
                    ascendingOrderOptimization,
                    collation,
                    emptyGreatest,
                    lclOrderStepsSatisfied,
                    lclOrderByScoreSatisfiedIndex);
            // Ordering is counted only while every earlier step has contributed. The first gap,
            // collation, empty-greatest key or OR plan stops the count for all remaining steps.
            if (satisfiedOrderingComponents == stepCtr && !collation && !emptyGreatest && !orPlan) {
                // Steps must meet the order-by clauses one by one. nextOrderingIndex 0 accepts a
                // step with order spec index 1, then 1 accepts 2, and so on.
                if (nextOrderingIndex == lookupStep.getOrderSpecIndex() - 1) {
                    // The first step that is not a fixed equality sets the direction. Later
                    // ordered steps must share it.
                    if (!orderingDirectionSet && !equalNonsequence) {
                        ascendingOrderOptimization = lookupStep.isAscending();
                        orderingDirectionSet = true;
                    }
                    if (indexIsFullText) {
                        // A full-text step counts only if it is descending, matches the direction
                        // already set, and the index is ordered by descending score.
                        if (lookupStep.isAscending() == ascendingOrderOptimization && // same ascending/descending, because mixing determines rank automatically
                                !lookupStep.isAscending() && // only descending can be a first occurence
                                match.getIndex().getOrdering() == MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE ) {
                            // fulltext score on this index. Count it as ordered, and memorize this step
                            lclOrderStepsSatisfied++;
                            nextOrderingIndex++;
                            satisfiedOrderingComponents++;
                            // Position of the score step among the satisfied steps. If score is
                            // the first satisfied step, this is 0.
                            lclOrderByScoreSatisfiedIndex = lclOrderStepsSatisfied - 1;
                        }
                    } else {
                        // non-fulltext optimization
                        if (equalNonsequence || lookupStep.isAscending() == ascendingOrderOptimization) {
                            lclOrderStepsSatisfied++;
                            nextOrderingIndex++;
                            satisfiedOrderingComponents++;
                        }
                    }
                } else if (equalNonsequence) {
                    // A fixed equality that is not the next order-by clause keeps the prefix
                    // contiguous. It does not count as a satisfied order step.
                    satisfiedOrderingComponents++;
                }
            }
            // Once null, value stays null for the remaining steps.
            value = value == null ? null : value.getNextSiblingValue();
        }
        if (numUnsupportedClauses > 0)
            unsupportedReason = "Collations and empty greates not supported";
        // Fields are written only here, after the whole scan, so a partial scan never leaves mixed
        // results.
        orderStepsSatisfied = lclOrderStepsSatisfied;
        orderByScoreSatisfiedIndex = lclOrderByScoreSatisfiedIndex;
        orderByAscending = ascendingOrderOptimization;
        orderByDebug.addDebugForSummary(
                orderStepsSatisfied,
                orderByScoreSatisfiedIndex,
                orderByAscending,
                numUnsupportedClauses,
                unsupportedReason, 
                satisfiedOrderingComponents, orderingDirectionSet);
    }

    /**
     * Create an {@link InodeIndexLookup} (or a subclass) for the contained number of keys.
     * @param info The expression info
     * @param context The expression context for this query
     * @param parent the pathnode for which this index is performed.
     * @return A newly created lookup INode.
     * @hidden
     */
    InodeIndexLookup createLookupNode(ExprInfo info, XQueryContext context, PnodePath parent, ExternalOptimizerDebugIf executionDebug) {
        // Starts from the direction found by analyzeOrderBy. Only a descending range step may
        // change it.
        boolean ascending = orderByAscending;
        if (this.rangeNodeIdx != -1) {
            Pnode rangeLookupStep = this.lookupSteps.get(rangeNodeIdx);
            if (!rangeLookupStep.isAscending())
                ascending = rangeLookupStep.getOrderSpecIndex() == 0 || this.rangeNodeIdx >= this.orderStepsSatisfied;
        }
        InodeIndexLookup lookup;
        // -1 means there is no full-text step. Otherwise the lookup is built from that step's
        // comparison.
        if (this.fullTextNodeIdx == -1) {
            lookup = new InodeIndexLookup(match.getIndex(), match.matchesCompletePath(), this.numIndexValues, ascending);
        } else {
            lookup = new InodeFTLookup(match.getIndex(), match.matchesCompletePath(), this.numIndexValues, this.lookupSteps.get(this.fullTextNodeIdx).asPnodeComparison(), info.getSettings(), context);
        }
        for (int i = 0 ; i < this.lookupSteps.size() ; i++) {
            Pnode pNode = this.lookupSteps.get(i);
            // The range step becomes a starts-with condition, a range with its optional second
            // limit, or only an existence check.
            if (i == this.rangeNodeIdx) {
                if (pNode.isStartsWithNode())
                    lookup.addCondition(new IndexCondition.StartsWithCondition(i, this.indexValueTypes.get(i).intValue(), pNode.getExprId(), pNode.getPredicate(this.preds)));
                else if (pNode.isComparisonNode())
                    addRangeConditionToLookup(lookup, i, pNode.asPnodeComparison(), this.rangeLimits[i]);
                else
                    lookup.addCondition(new IndexCondition.ExistsCondition(i));
            } else if (pNode.isComparisonNode()) {
                // Equality and full-text comparisons become equality conditions. Any other
                // comparison becomes a range condition even if it is not the recorded range step.
                if (pNode.isEQXNode() || pNode.isFTSNode() || pNode.isXQFTSNode()) {
                    lookup.addCondition(new IndexCondition.EqualityCondition(i, this.indexValueTypes.get(i).intValue(), pNode.getExprId(), pNode.getPredicate(this.preds)));
                } else {
                    addRangeConditionToLookup(lookup, i, pNode.asPnodeComparison(), rangeLimits[i]);
                }
            } else {
                lookup.addCondition(new IndexCondition.ExistsCondition(i));
            }
        }
        lookup.setSubtypeFromParent(parent);
        return lookup;
    }

    /**
     * @param lookup      The lookup index condition to which the range condition is to be added.
     * @param ctr          The condition counter for the range condition.
     * @param comparison   The first comparison that matches with a start of a range condition.
     * @param limit        A matching second comparison that represents the end of the range condition
     *                        or <code>null</code> if no second comparison could be found.
     */
    private void addRangeConditionToLookup(
            InodeIndexLookup lookup,
            int ctr,
            PnodeComparison comparison,
            PnodeComparison limit) {
        PnodeComparison lower;
        PnodeComparison upper;
        // The first comparison decides which side it bounds, and the stored limit takes the other
        // side. A null limit leaves that side open, with a null predicate.
        if (comparison.isLowerBoundInequality()) {
            lower = comparison;
            upper = limit;
        } else {
            upper = comparison;
            lower = limit;
        }
        Predicate lowerPredicate = lower != null ? lower.getPredicate(this.preds) : null;
        Predicate upperPredicate = upper != null ? upper.getPredicate(this.preds) : null;
        lookup.addCondition(new IndexCondition.RangeCondition(ctr, this.indexValueTypes.get(ctr).intValue(), lowerPredicate, upperPredicate, lower, upper));
    }

}
