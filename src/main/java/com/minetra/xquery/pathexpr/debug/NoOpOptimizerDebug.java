/*
 * Supplies an OptimizerDebug that records nothing: it reports itself empty, writes no text, and
 * answers every request for a nested debug object with a shared do-nothing instance. The nested
 * types form a chain. The path-expression debug hands out the plan-or-lookup-node debug, which
 * hands out the value-index-condition debug, which in turn creates the value-comparison,
 * index-comparison and order-by debugs. Each nested class keeps one static instance and no other
 * state, so apart from getExecutionDebug no method here creates an object.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraElementNameIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.dom.DomDocument;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.ImplicitIndexMatch;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.InodeCondition;
import com.minetra.xquery.pathexpr.InodeIntersect;
import com.minetra.xquery.pathexpr.InodePair;
import com.minetra.xquery.pathexpr.InodePathStep;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.PnodeComparison;
import com.minetra.xquery.pathexpr.PnodeOr;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Holds no fields besides INSTANCE, so one object can be handed to every caller.
 */
public class NoOpOptimizerDebug implements OptimizerDebug {
	
	public static final NoOpOptimizerDebug INSTANCE = new NoOpOptimizerDebug(); 

	/**
	 * Returns false because nothing in this class ever stores anything.
	 */
	public boolean isNonempty() {
		return false;
	}

	/**
	 * Writes nothing to out and uses neither sess nor xqc.
	 */
	public void emitText(PrintWriter out, Session sess, XQueryContext xqc) {
	}

	/**
	 * Ignores both arguments, so every path expression gets the same no-op, nothing is kept per
	 * expression, and nothing later reaches emitText.
	 */
	public PathExpressionDebug getPathExpressionDebug(PathExpr pe, IndexPlanDescription indexPlanDescription) {
		return NoOpPathExpressionDebug.NO_OP_PATH_EXPRESSION_INSTANCE;
	}
	
	/**
	 * Reached only through createValueComparisonMatchesDebug below; each appendInfo method drops
	 * its reason.
	 */
	private static class NoOpValueComparisonMatchesDebug implements ValueComparisonMatchesDebug {
		private static final NoOpValueComparisonMatchesDebug NO_OP_VALUE_COMPARISON_INSTANCE = new NoOpValueComparisonMatchesDebug();


		public void appendInfoForIndexAndCannotUseAllText() { }
		public void appendInfoForIndexAndFTIIncludeAttributes(int ftiIncludeAttributesNeeded) { }

		public void appendInfoForIndexTypeMismatch(short valueType, int indexValueType) { }
		public void appendInfoForNonEqualityComparison(PnodeComparison comparison) { }
		public void appendInfoForTimesOptionWithMaxOccursOnly(PnodeComparison comparison) { }
		public void appendInfoForStartsWithAndNonStringIndexes() { }

		/**
		 * Returns null rather than an element and never uses factory, so no node is ever created
		 * in its document.
		 */
		public Element emitXMLFragment(DomDocument factory) {
			return null;
		}
	}
	
	/**
	 * Answers createIndexComparisonsDebug; the comparison callbacks receive both the winning and
	 * the losing key lists but record neither.
	 */
	private static class NoOpIndexComparisonsDebugImpl implements IndexComparisonsDebug {
		private static final IndexComparisonsDebug NO_OP_INDEX_COMPARISON_INSTANCE = new NoOpIndexComparisonsDebugImpl();

		public void addUsableIndexes(List<IndexKeyList> indexLists, boolean preferImplicit) { }

		public void addIndexComparison(IndexKeyList betterIKL, IndexKeyList worseIKL) { }
		public void addDebugForIndexComparisonOnOrderStepsSatisified(IndexKeyList betterIKL, IndexKeyList worseIKL) { }
		public void addDebugForIndexComparisonOnIndexAlreadyOrdered(IndexKeyList betterIKL, IndexKeyList worseIKL) { }
		public void addDebugForIndexComparisonOnMatchesCompletePath(IndexKeyList betterIKL, IndexKeyList worseIKL) { }
		public void addDebugForIndexComparisonOnNumberOfAccessedNodes(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean isWorse, boolean isEqual) { }
		public void addDebugForIndexComparisonOnIndexSelectivity(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean isWorse, boolean isEqual) { }
		public void addDebugForIndexComparisonOnPriority(IndexKeyList betterIKL, IndexKeyList worseIKL) { }

		public void addDebugForIndexComparisonOnEqualWithSingleSurvivor(IndexKeyList survivingIKL,
				IndexKeyList eliminatedIKL) { }
		public void addDebugForIndexComparisonOnMoreConditions(IndexKeyList winningIndexKeyList,
				IndexKeyList losingIndexKeyList) { }

		public void addDebugForPreferImplicitIndex(IndexKeyList winningIndexKeyList, IndexKeyList losingIndexKeyList) { }
		public void addDebugForListBasedElimination(int eliminationPhase,IndexKeyList eliminatedOrderSteps) { }
	}
	
	/**
	 * Answers createOrderByDebug. Its parameter names differ from those in OrderByDebug, which
	 * Java allows for an implementation; because every body is empty, the names have no effect
	 * here.
	 */
	private static class NoOpOrderByDebugImpl implements OrderByDebug {
		
		private static final OrderByDebug NO_OP_ORDER_BY_INSTANCE = new NoOpOrderByDebugImpl();

		public void addDebugForOrderingLookupSteps(Set<Integer> orderingLookupSteps) { }
		public void addDebugForSkippingOrderByAnalysis() { }

		public void addDebugForNextLookupStep(String stepName, int ctr, int nextOrderByClauseToMatch, 
				boolean orderingDirection, int numStepsSatisfied, int nextEligibleClause, 			
				boolean parameterizeDirection, boolean ascendingPlan, boolean parameterizeCollation, boolean parameterizeGreatest, int savedOrderStepsSatisfied, int savedClauseNumber) { }
		public void addDebugForNextLookupStep(String stepName, int ctr, int nextOrderByClauseToMatch, 
				int numStepsSatisfied, int nextEligibleClause, boolean ascendingPlan, boolean parameterizeCollation, boolean parameterizeGreatest) { }

		public void addDebugForSummary(int orderStepsSatisfied, int clauseNumber, boolean ascendingPlan, int numUnorderedClauses, String unorderedReason, int savedOrderStepsSatisfied, boolean savedDirectionSet) { }
		public void addDebugForSummary(int orderStepsSatisfied, int clauseNumber, int numUnorderedClauses, String unorderedReason) { }
	}

	/**
	 * Answers getPlanOrLookupNodeDebug and is the one link that leads further down, to the
	 * matching-value-index-condition debug.
	 */
	private static class NoOpPlanOrLookupNodeDebugImpl implements PlanOrLookupNodeDebug {
		private static final PlanOrLookupNodeDebug NO_OP_PLAN_OR_LOOKUP_NODE_INSTANCE = new NoOpPlanOrLookupNodeDebugImpl();

		public void setExplanation(String explanation) { }
		public void setPlan(InodePair pair) { }

		public void addDebugForAndingCondition(InodeWithPlan inode, InodeCondition ic) { }
		public void addDebugForSettingCondition(InodeWithPlan inodeWithPlan, InodeCondition intermediate) { }
		public void addDebugForSettingNextOnLast(InodeWithPlan intermediate, InodePathStep next) { }
		public void addDebugForORingIndexes(List<InodeWithPlan> children, PnodeOr orNode) { }
		public void addDebugForOptimizingOutPathStep(PnodePath child) { }
		public MatchingValueIndexConditionDebug getMatchingValueIndexConditionDebug() {
			return NoOpMatchingValueIndexConditionDebug.NO_OP_VALUE_INDEX_CONDITION_INSTANCE;
		}
		/**
		 * Unlike every other getter in this file, this builds a new ExternalOptimizerDebug on each
		 * call instead of returning a shared instance, so two calls never return the same object.
		 */
		public ExternalOptimizerDebugIf getExecutionDebug() {
			return new ExternalOptimizerDebug(false);
		}
	}
	
	/**
	 * Holds the factory methods for the three innermost debugs of the chain.
	 */
	private static class NoOpMatchingValueIndexConditionDebug implements MatchingValueIndexConditionDebug {

		private static final NoOpMatchingValueIndexConditionDebug NO_OP_VALUE_INDEX_CONDITION_INSTANCE = new NoOpMatchingValueIndexConditionDebug();
		/**
		 * Returns false, the only enabled flag in the chain; the factories below still return
		 * objects, so a caller that skips this check still gets working no-ops.
		 */
		public boolean isEnabled() {
			return false;
		}
		
		public void addExternalOptimizerDebug(ImplicitIndexMatch indexMatch, ExternalOptimizerDebugIf debug, List<Pnode> stepsMatchedAlready) {		}
		
		public void addDebugForStartingImplicitIndexMatch(ImplicitIndexMatch indexMatch, List<Pnode> stepsMatchedAlready) { }

		public void addDebugForStoppingMatchOnIndex(IndexMatch indexMatch, IndexKeyList ikl, Pnode pnode, PISpec eliminationSource, List<Pnode> stepsMatchedAlready) { }
		
		public void addDebugForAddingLookupStepToMatch(IndexKeyList ikl, PISpec pis, List<Pnode> stepsMatchedAlready) { }

		public void addDebugForAndingCondition(InodeWithPlan oldNode, InodeCondition condition) { }
		public void addDebugForSettingCondition(InodeWithPlan trueCaseCopy, InodeCondition intermediate) { }
		public void addDebugForANDingIndexes(InodeWithPlan existing, InodeIntersect indexIntersect) { }

		/**
		 * Ignores the index, the name flag, the spec and the comparison, and returns the same
		 * object for every comparison.
		 */
		public ValueComparisonMatchesDebug createValueComparisonMatchesDebug(MinetraIndex index,
				boolean friendlyNamesFound, PISpec piSpec, PnodeComparison pnodeComparison) {
			return NoOpValueComparisonMatchesDebug.NO_OP_VALUE_COMPARISON_INSTANCE;
		}

		public IndexComparisonsDebug createIndexComparisonsDebug() {
			return NoOpIndexComparisonsDebugImpl.NO_OP_INDEX_COMPARISON_INSTANCE;
		}
		/**
		 * Ignores the winning key list, so every order-by analysis shares one instance.
		 */
		public OrderByDebug createOrderByDebug(IndexKeyList winningIKL) {
			return NoOpOrderByDebugImpl.NO_OP_ORDER_BY_INSTANCE;
		}

		public void addDebugForAddingConditionToLookupNode(Pnode con, InodeWithPlan lookupNode) { }
		
	}
	
	/**
	 * Top of the chain, and the object that getPathExpressionDebug returns.
	 */
	private static class NoOpPathExpressionDebug implements PathExpressionDebug {

		static final NoOpPathExpressionDebug NO_OP_PATH_EXPRESSION_INSTANCE = new NoOpPathExpressionDebug(); 

		public void addDebugForInitialIndexListSize(int indexListSize) { }

		public void addDebugForInitialIndexMatch(IndexMatch im) { }
		public void addDebugForTopLevelParameter(boolean initialTopLevel) { }

		public void addDebugForTopParameter(XQueryValueIf top) { }
		public void addDebugForIndexList(MinetraIndexList indexlist) { }
		public void addDebugForSelectedPlan(InodeWithPlan plan, InodeWithPlan result, PnodePath walkRoot) { }		

		public void addDebugForElementNameIndexSearch(QName name, boolean applicable, MinetraElementNameIndex indx) { }
		/**
		 * Ignores both matches, the root and the element-name index, and returns the shared
		 * plan-or-lookup-node no-op.
		 */
		public PlanOrLookupNodeDebug getPlanOrLookupNodeDebug(IndexMatch indexMatch,
				IndexMatch implicit, PnodePath root, MinetraElementNameIndex enIndex) {
			return NoOpPlanOrLookupNodeDebugImpl.NO_OP_PLAN_OR_LOOKUP_NODE_INSTANCE;
		}
		/**
		 * Records no end time, since nothing here ever reports a duration.
		 */
		public void setEndTime() { }
	}
}
