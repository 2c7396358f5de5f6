/*
 * Holds one planned index lookup over a run of path steps and turns it into an executable
 * IndexLookup. The planner supplies range limits and filter steps. applyOrderBy then works out how
 * many order-by keys the index order already satisfies, and in which direction. createLookup uses
 * that direction, adds one index condition per lookup step in step order, and only then ties the
 * lookup to its parent step.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PathSpec;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.OrderByDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents contiguous linearly-linked path steps against a single external
 * index.
 */
final class IndexLookupStep extends IndexKeyList {
    
    /**
     * Has one slot per lookup step index, filled by addRangeLimit. A slot holds the opposite bound
     * that addRangeCondition pairs with that step's own comparison, or null when the range is open
     * on that side. The array is kept as passed in, so the caller fixes its length, and an index
     * past the end throws.
     */
    private final ValueComparisonStep rangeLimits[];
    private final List<Pnode> filterSteps = new ArrayList<Pnode>();
    /**
     * The value -1 means no filter index is set. setFilterIndex records lookupCount as it stands
     * at that call, and createLookup then handles the step at that position differently.
     */
    private int filterIndex = -1;
    /**
     * The direction applyOrderBy found for the ordered lookup steps.
     */
    private boolean orderAscending = true;

    IndexLookupStep(StandardIndexMatch match, PredicateHolder[] preds, ValueComparisonStep[] rangeLimits) {
        super(match, preds);
        this.rangeLimits = rangeLimits;
    }

    /**
     * Supplies one of the path steps that was not directly matched by this
     * index.
     */
    void addFilterStep(Pnode filterStep) {
        this.filterSteps.add(filterStep);
    }

    List<Pnode> getFilterSteps() {
        return filterSteps;
    }

    boolean hasFilterIndex() {
        return filterIndex != -1;
    }

    int getFilterIndex() {
        return filterIndex;
    }

    void setFilterIndex() {
        this.filterIndex = lookupCount;
    }

    @Override
    void addRangeLimit(ValueComparisonStep rangeLimit, int index) {
        rangeLimits[index] = rangeLimit;
    }

    ValueComparisonStep[] getRangeLimits() {
        return rangeLimits;
    }

    @Override
    void applyOrderBy(IndexOptimizerDebug mvicDebug, boolean orPlan) {
        OrderByDebug orderByDebug = mvicDebug.startOrderByDebug(this);
        
        // With no order specs the method returns before orderSpecCount, lastIndex and
        // orderAscending are written, so they keep their earlier values.
        if(orderSpecIndexes.size()==0) {
            // no orderby available
            return;
        }
        orderByDebug.setOrderSpecIndexes(orderSpecIndexes);
        
        PathSpec root = this.match.getRoot();
        // v walks the PathSpec children in step with the lookup steps. Once it runs out, the
        // root's full-text flag is used for the remaining steps.
        PathSpec v = root.getFirstChild();
        int lclOrderStepsSatisfied = 0;
        int lclOrderByScoreSatisfiedIndex = -1;

        boolean ascendingOrderOptimization = true;
        
        int numUnsupportedClauses = 0;
        String unsupportedReason = "";
        int satisfiedOrderingComponents = 0;
        int nextOrderingIndex = 0;
        boolean orderingDirectionSet = false;
        
        
        // A step can only count while satisfiedOrderingComponents equals stepCtr, so the first
        // step that is not counted blocks every later one. Example: step 0 is an equality on one
        // value with order position 0, and step 1 has order position 1 and is descending. Step 0
        // only raises satisfiedOrderingComponents to 1. Step 1 then matches nextOrderingIndex 0,
        // sets the direction to descending and counts, giving orderSpecCount 1 and orderAscending
        // false.
        for(int stepCtr=0;stepCtr < this.lookupSteps.size();stepCtr++) {
            boolean indexIsFullText = v == null ? root.hasFullText() : v.hasFullText();
            Pnode lookupStep = this.lookupSteps.get(stepCtr);
            boolean collation = lookupStep.getCollator()!=null;
            boolean emptyGreatest= lookupStep.isEmptyGreatest();
            if (collation || emptyGreatest) {
                numUnsupportedClauses++;
            }
            PredicateHolder lookupPredicate = lookupStep.findPredicate(predicates);
            // test if component is an "equality" condition 
            // so we can support direction changes after the equality components.
            boolean equalNonsequence=lookupStep.isEquality() && lookupPredicate != null && lookupPredicate.hasSingleValue();
            
            
            orderByDebug.addOrderedLookupStep(lookupStep.toString(), 
                    lookupStep.getOrderPosition(), stepCtr, 
                    equalNonsequence, 
                    satisfiedOrderingComponents, nextOrderingIndex, orderingDirectionSet, 
                    ascendingOrderOptimization, collation, emptyGreatest,
                    lclOrderStepsSatisfied, lclOrderByScoreSatisfiedIndex);
            // Steps with a collation or empty-greatest ordering are never counted, and no step of
            // an or-plan is counted.
            if (satisfiedOrderingComponents == stepCtr && !collation && !emptyGreatest && !orPlan) {
                // The first counted step must have order position 1, and each later one must carry
                // the position right after the last counted one.
                if (nextOrderingIndex == lookupStep.getOrderPosition()-1) {
                
                    // add step as ordered step if orderBy direction is ascending
                    // or if index order is descending
                    
                    if(!orderingDirectionSet && !equalNonsequence) {
                        // store the requested orderBy direction
                        ascendingOrderOptimization = lookupStep.isAscending();
                        orderingDirectionSet = true;
                    }
                    // On a full-text index only a descending step counts, and only when the index
                    // ordering is DESCENDING_SCORE. lastIndex then records its place among the
                    // counted steps. Ascending steps, or steps whose direction differs, leave all
                    // counters as they were.
                    if ( indexIsFullText ) {
                        if ( lookupStep.isAscending() != ascendingOrderOptimization ) {
                            // direction change not supported
                        }
                        else if(!lookupStep.isAscending() && match.getIndex().getOrdering()==MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE ) {
                            lclOrderStepsSatisfied++; // increment this for other components if available
                            nextOrderingIndex++;
                            satisfiedOrderingComponents++;
                            lclOrderByScoreSatisfiedIndex=lclOrderStepsSatisfied-1;
                        }
                    }
                    else if (equalNonsequence || lookupStep.isAscending() == ascendingOrderOptimization) {
                        lclOrderStepsSatisfied++; //increment this for other components if available
                        nextOrderingIndex++;
                        satisfiedOrderingComponents++;
                    }
                } else if(equalNonsequence) {
                    // since this component/index key is an equality on a single value this component seems to support a reversed order by spec in the query
                    satisfiedOrderingComponents++;
                }
            }
            v = v==null?null:v.getNextSibling();
        }
        if(numUnsupportedClauses>0) {
            unsupportedReason = "Collations and empty greates not supported";
        }
        
        this.orderSpecCount = lclOrderStepsSatisfied;
        this.lastIndex = lclOrderByScoreSatisfiedIndex;
        this.orderAscending = ascendingOrderOptimization;
        
        orderByDebug.setFullSummary(this.orderSpecCount, this.lastIndex, this.orderAscending, numUnsupportedClauses, unsupportedReason, satisfiedOrderingComponents, orderingDirectionSet);
    }

    IndexLookup createLookup(ExprInfo ei, QueryContext2 ctx, PathStepNode parent, ExternalOptimizerDebugIf executionDebug) {
        boolean ascending = orderAscending;
        IndexLookup lookup;
        // When currentIndex is -1, a plain IndexLookup is built in the orderAscending direction.
        // Any other value builds a FullTextLookupStep from that lookup step's comparison, which is
        // given no direction.
        if (currentIndex == -1) {
            lookup = new IndexLookup(match.getIndex(), match.isMatchesCompletePath(), lookupCount, ascending);
        } else {
            lookup = new FullTextLookupStep(match.getIndex(), match.isMatchesCompletePath(), lookupCount, lookupSteps.get(currentIndex).asComparisonStep(), ei.getSettings(), ctx);
        }
        for (int i = 0; i < lookupSteps.size(); i++) {
            Pnode pNode = lookupSteps.get(i);
            // At the filter index, a starts-with step gets a StartsWithCondition, and any other
            // value condition becomes a range condition, even an equality. Elsewhere, equality,
            // isMinetraFts and ft-contains steps become equality conditions and other value steps
            // become ranges. Steps with no value condition become existence tests in both cases.
            if ( i == filterIndex ) {
                if ( pNode.isStartsWith() ) {
                    lookup.addCondition( new IndexCondition.StartsWithCondition(i, orderSpecs.get(i).intValue(), pNode.getExprId(), pNode.findPredicate(predicates)) );
                } else if ( pNode.hasValueCondition() ) {
                    addRangeCondition( lookup, i, pNode.asComparisonStep(), rangeLimits[i], ei.getSettings().getImplicitTimeZone(ctx) );
                } else {
                    lookup.addCondition( new IndexCondition.ExistsCondition(i) );
                }
            } else {
                if (pNode.hasValueCondition()) {
                    if ( pNode.isEquality() || pNode.isMinetraFts() || pNode.isFtContains() ) {
                        lookup.addCondition( new IndexCondition.EqualityCondition(i, orderSpecs.get(i).intValue(), pNode.getExprId(), pNode.findPredicate(predicates), ei.getSettings().getImplicitTimeZone(ctx)) );
                    } else {
                        addRangeCondition( lookup, i, pNode.asComparisonStep(), rangeLimits[i], ei.getSettings().getImplicitTimeZone(ctx) );
                    }
                } else {
                    lookup.addCondition( new IndexCondition.ExistsCondition(i) );
                }
            }
        }
        lookup.initFrom(parent);
        return lookup;
    }

    private void addRangeCondition( IndexLookup lookup, int ctr, ValueComparisonStep comparison, ValueComparisonStep limit, String implicitTimeZone ) {
        ValueComparisonStep lower;
        ValueComparisonStep upper;
        // If the step's comparison is a lower bound, it becomes lower and the stored limit becomes
        // upper; otherwise the roles swap. A null limit leaves that side and its predicate null,
        // so the range is open on that side.
        if ( comparison.isLowerBound() ) {
            lower = comparison;
            upper = limit;
        } else {
            upper = comparison;
            lower = limit;
        }
        PredicateHolder lowerPredicate = lower != null ? lower.findPredicate(predicates) : null;
        PredicateHolder upperPredicate = upper != null ? upper.findPredicate(predicates) : null;
        lookup.addCondition( new IndexCondition.RangeCondition(ctr, orderSpecs.get(ctr).intValue(), lowerPredicate, upperPredicate, lower, upper, implicitTimeZone) );
    }

    @Override
    IndexLookupBase createExecutor(ExprInfo ei, QueryContext2 ctx, PathStepNode parent, ExternalOptimizerDebugIf executionDebug) {
        return createLookup(ei, ctx, parent, executionDebug);
    }
    
}
