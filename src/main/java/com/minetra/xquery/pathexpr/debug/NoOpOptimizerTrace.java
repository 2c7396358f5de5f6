/*
 * Supplies a do-nothing OptimizerTrace for runs where optimizer tracing is off. Each factory
 * method returns a shared singleton of a nested null-object class. A caller walking the chain
 * startPathExpression, startStepDebug, getMatchingValueIndexConditionDebug, then startIndexDebug,
 * getIndexKeyListDebug or startOrderByDebug therefore gets a listener at every level rather than
 * null. None of the nested classes hold fields beyond their static INSTANCE, so the singletons
 * carry no state between calls and one instance serves every query. The only per-call allocation
 * is in getExternalOptimizerDebug.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.IndexListView;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.ElementNameIndex;
import com.minetra.dom.DomDocument;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.ExternalIndexMatch;
import com.minetra.xquery.pathexpr.FilterStep;
import com.minetra.xquery.pathexpr.HashIntersect;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.InodePathStep;
import com.minetra.xquery.pathexpr.OrPathNode;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.PathStepNode;
import com.minetra.xquery.pathexpr.PathStepWithCondition;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * OptimizerTrace that records nothing.
 */
public class NoOpOptimizerTrace implements OptimizerTrace {
    /**
     * The class has no fields, so this shared instance and any other instance behave identically.
     */
    public static final NoOpOptimizerTrace INSTANCE = new NoOpOptimizerTrace();

    /**
     * Always false, which matches startPathExpression never recording anything.
     */
    public boolean hasPathExpressions() {
        return false;
    }

    /**
     * Writes nothing to printWriter and ignores both session and queryContext.
     */
    public void print(PrintWriter printWriter, Session session, QueryContext2 queryContext) {

    }

    /**
     * Ignores both arguments and returns the shared plan trace. Its callbacks discard everything,
     * and its startStepDebug continues the no-op chain.
     */
    public IndexPlanDebug startPathExpression(PathExpr2 pathExpr, IndexPlanKey indexPlanDescription) {
        return NoOpIndexPlanTrace.INSTANCE;
    }

    /**
     * Null-object OrderByDebug reached through NoOpIndexOptimizerDebug.startOrderByDebug. Every
     * recording and summary call is dropped, and finish has nothing to complete.
     */
    private static class NoOpOrderByDebug implements OrderByDebug {
        private static final OrderByDebug INSTANCE = new NoOpOrderByDebug();

        public void finish() {
        }

        public void setOrderSpecIndexes(Set<Integer> orderSpecIndexParam) {
        }

        public void addOrderedLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, boolean equalNonsequence,
                int satisfiedOrderingComponents, int nextOrderingIndex, boolean orderingDirectionSet,
                boolean ascendingOrderOptimization, boolean collation, boolean emptyGreatest, int lclOrderStepsSatisfied,
                int lclOrderByScoreSatisfiedIndex) {
        }

        public void addLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, int satisfiedOrderingComponents,
                int nextOrderingIndex, boolean ascendingOrderOptimization, boolean collation, boolean emptyGreatest) {

        }

        public void setFullSummary(int orderStepsSatisfied, int orderByScoreSatisfiedIndex, boolean orderByAscending,
                int numUnsupportedClauses, String unsupportedReason, int satisfiedOrderingComponents,
                boolean orderingDirectionSet) {
        }

        public void setSummary(int orderStepsSatisfied, int orderByScoreSatisfiedIndex, int numUnsupportedClauses,
                String unsupportedReason) {
        }

    }

    /**
     * Null-object step debug returned by NoOpIndexPlanTrace.startStepDebug. It discards plan
     * notes, plan steps and condition events, and passes no-op listeners on to the next level.
     */
    private static class NoOpPathNodeDebug implements PlanOrLookupNodeDebug {
        private static final PlanOrLookupNodeDebug INSTANCE = new NoOpPathNodeDebug();

        public void setPlanNote(String explanation) {
        }

        public void setStepInfo(PathStepWithCondition plan) {
        }

        public void onConditionAnded(AbstractPathStep pnode, FilterStep condition) {
        }

        public void onConditionAdded(AbstractPathStep pnode, FilterStep condition) {

        }

        public void addPlanStep(AbstractPathStep step, InodePathStep plan) {
        }

        public void addPlanList(List<AbstractPathStep> pnodes, OrPathNode orPnode) {
        }

        public void setWalkRoot(PathStepNode walkRoot) {
        }

        /**
         * Returns the shared optimizer debug whose isEnabled reports false.
         */
        public IndexOptimizerDebug getMatchingValueIndexConditionDebug() {
            return NoOpIndexOptimizerDebug.INSTANCE;
        }

        /**
         * Unlike the other factories here, this builds a new ExternalOptimizerDebug with the
         * argument false on each call instead of returning a singleton.
         */
        public ExternalOptimizerDebugIf getExternalOptimizerDebug() {
            return new ExternalOptimizerDebug(false);
        }
    }

    /**
     * Null-object listener for comparisons between IndexKeyList candidates. Every report and
     * record call is discarded, including combine, subsume and elimination events.
     */
    private static class NoOpIndexKeyListDebug implements IndexComparisonsDebugListener {
        private static final IndexComparisonsDebugListener INSTANCE = new NoOpIndexKeyListDebug();

        public void reportCombined(List<IndexKeyList> keyLists, boolean filtered) {
        }

        public void reportSubsumed(IndexKeyList kl1, IndexKeyList kl2) {
        }

        public void recordOrderStepsSatisfied(IndexKeyList betterIKL, IndexKeyList worseIKL) {
        }

        public void recordIndexAlreadyOrdered(IndexKeyList betterIKL, IndexKeyList worseIKL) {
        }

        public void recordMatchesCompletePath(IndexKeyList betterIKL, IndexKeyList worseIKL) {
        }

        public void recordAccessedNodes(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean equivalent,
                boolean usedForElimination) {
        }

        public void recordQualifyingNodes(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean equivalent,
                boolean usedForElimination) {
        }

        public void recordPriority(IndexKeyList betterIKL, IndexKeyList worseIKL) {
        }

        public void recordSingleSurvivor(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
        }

        public void recordMoreConditions(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
        }

        public void recordPreferImplicit(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
        }

        public void recordEliminatedKeyList(int numCummulativeConditions, IndexKeyList eliminatedIKL) {
        }

    }

    /**
     * Null-object listener for index usability checks, reached through
     * NoOpIndexOptimizerDebug.startIndexDebug.
     */
    private static class NoOpIndexDebug implements IndexDebugListener {
        private static final NoOpIndexDebug INSTANCE = new NoOpIndexDebug();

        public void reportGetAllTextUnsupported() {

        }

        public void reportAttributesFlagMismatch(int ftiIncludeAttributesNeeded) {

        }

        public void reportValueTypeMismatch(short base, int actual) {

        }

        public void reportNonEqualityComparison(ValueComparisonStep comparison) {

        }

        public void reportTimesOptionComparison(ValueComparisonStep comparison) {

        }

        public void reportStartsWithUnsupported() {

        }

        /**
         * Returns null rather than an element, so this listener contributes no node.
         */
        public Element toElement(DomDocument doc) {
            return null;
        }
    }

    /**
     * Null-object IndexOptimizerDebug returned by getMatchingValueIndexConditionDebug. Its match,
     * condition and lookup callbacks do nothing, and its factory methods return the shared no-op
     * listeners.
     */
    private static class NoOpIndexOptimizerDebug implements IndexOptimizerDebug {
        private static final NoOpIndexOptimizerDebug INSTANCE = new NoOpIndexOptimizerDebug();

        /**
         * False tells the caller this instance is not to be used for recording.
         */
        public boolean isEnabled() {
            return false;
        }

        public void onMatchWithExternal(ExternalIndexMatch match, ExternalOptimizerDebugIf eod,
                List<Pnode> deferredConditions) {
        }

        public void onMatch(ExternalIndexMatch match, List<Pnode> deferredConditions) {
        }

        public void onStoppingMatch(IndexMatch match, IndexKeyList keyList, Pnode lookupConditionDebug, PathSpec piSpec,
                List<Pnode> deferredConditions) {
        }

        public void onIndexKeyListPlan(IndexKeyList keyList, PathSpec piSpec, List<Pnode> deferredConditions) {
        }

        public void onConditionAnded(AbstractPathStep pnode, FilterStep condition) {
        }

        public void onConditionAdded(AbstractPathStep pnode, FilterStep condition) {

        }

        /**
         * Ignores the index, the usability flag, the path spec and the comparison, and returns the
         * same shared listener on every call.
         */
        public IndexDebugListener startIndexDebug(MinetraIndex index, boolean usable, PathSpec piSpec,
                ValueComparisonStep pnodeComparison) {
            return NoOpIndexDebug.INSTANCE;
        }

        public IndexComparisonsDebugListener getIndexKeyListDebug() {
            return NoOpIndexKeyListDebug.INSTANCE;
        }

        public OrderByDebug startOrderByDebug(IndexKeyList ikl) {
            return NoOpOrderByDebug.INSTANCE;
        }
        
        public void onAddingConditionToLookupNode(Pnode lookupCondition, AbstractPathStep lookupNode) {}

        public void onLookupCondition(AbstractPathStep lookupNode, HashIntersect algorithmCondition) { }
      
    }

    /**
     * Null-object IndexPlanDebug shared by every startPathExpression call. Its setters and finish
     * keep nothing, so the order in which they are called has no effect.
     */
    private static class NoOpIndexPlanTrace implements IndexPlanDebug {
        static final NoOpIndexPlanTrace INSTANCE = new NoOpIndexPlanTrace();

        public void setIndexCount(int size) {
        }

        public void addIndexMatch(IndexMatch indexMatch) {
        }

        public void setTopLevel(boolean topLevel) {
        }

        public void setTop(XQueryValue top) {
        }

        public void setIndexList(IndexListView indexlist) {

        }

        public void setPlans(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan,
                PathStepNode walkRoot) {
        }

        public void addElementIndex(QName elementName, boolean applies, ElementNameIndex nameIndex) {
        }

        /**
         * Ignores both index matches, the step and the name index, and returns the shared no-op
         * step debug.
         */
        public PlanOrLookupNodeDebug startStepDebug(IndexMatch indexMatch, IndexMatch oldMatch,
                PathStepNode pathStep, ElementNameIndex nameIndex) {
            return NoOpPathNodeDebug.INSTANCE;
        }

        public void finish() {
        }

    }

}
