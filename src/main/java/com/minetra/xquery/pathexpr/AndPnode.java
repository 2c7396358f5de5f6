/*
 * Conjunction node of a predicate tree used when planning index use. When both children are value
 * comparisons, the pair is treated as one range: applyIndex, addToKeyList and toExternalCondition
 * all work on the two leaves together, and isBetweenEligible decides between a between condition
 * and a plain and. Scoring requires both children to match and multiplies their scores.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.util.List;

public class AndPnode extends BinaryPathNode {

	AndPnode(Pnode leftChild, Pnode rightChild, boolean negated) {
		super((short) 6, leftChild, rightChild, negated);
	}

	/**
	 * Gates every range-based path here: both applyIndex and isBetweenEligible give up at once
	 * unless both children are comparison steps.
	 */
	boolean isRangeComparable() {
		return getLeftChild().isComparisonStep() && getRightChild().isComparisonStep();
	}

	@Override
	protected boolean isAnd() {
		return true;
	}

	@Override
	protected AndPnode asAnd() {
		return this;
	}

	@Override
	protected String operatorName() {
		return "and";
	}

	@Override
	protected boolean hasNegation() {
		// Reports negation anywhere in the subtree, so one negated leaf deep inside nested ands
		// marks the whole conjunction.
		if (isNegated()) return true;
		if (getLeftChild().hasNegation()) return true;
		if (getRightChild().hasNegation()) return true;
		return false;
	}

	@Override
	protected void collectConditions(List<Pnode> conditions) {
		// With a negated child the conjunction is not split, and the base class collects it
		// instead. Otherwise each child adds its own conditions, so nested un-negated ands flatten
		// into one list.
		if (getLeftChild().isNegated() || getRightChild().isNegated()) {
			super.collectConditions(conditions);
		} else {
			getLeftChild().collectConditions(conditions);
			getRightChild().collectConditions(conditions);
		}
	}

	@Override
	protected Pnode addToKeyList(IndexKeyList keyList) {
		// The left child becomes the start step at its own key index, and the right comparison is
		// added at the index returned for it, so both bounds share one lookup. The right child
		// must be a comparison step.
		Pnode startLookupStep = getLeftChild();
		ValueComparisonStep endLookupStep = getRightChild().asComparisonStep();
		int stepIndex = keyList.addStep(startLookupStep, startLookupStep.getKeyIndex());
		keyList.addStep(endLookupStep, stepIndex);
		return startLookupStep;
	}

	private boolean bothLeavesApply(QueryContext2 context, PathSpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText,
			PredicateHolder[] preds, PathStepWithCondition pathPlan, IndexPlanDebug2 queryPlanDebug, IndexOptimizerDebug mvicDebug) {
		ValueComparisonStep leftLeaf = getLeftChild().asComparisonStep();
		// The scan direction comes from the left leaf only. A leaf that is neither ascending nor
		// descending rules out index use before any canUseIndex call.
		boolean descending;
		if (leftLeaf.isDescending()) descending = true;
		else if (leftLeaf.isAscending()) descending = false;
		else return false;
		ValueComparisonStep rightLeaf = getRightChild().asComparisonStep();
		// Short-circuit order matters: the right leaf is only checked if the left passes, and
		// mergeability is tested last with the direction found above.
		return leftLeaf.canUseIndex(context, value, index, indexValueType, indexIsFullText, preds, pathPlan , queryPlanDebug, mvicDebug)
				&& rightLeaf.canUseIndex(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug)
				&& leftLeaf.isMergeableWith(rightLeaf, descending, preds);
	}

	@Override
	protected Pnode applyIndex(QueryContext2 context, PathSpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText,
			PredicateHolder[] preds, boolean fromSlashSlash, IndexPlanDebug2 queryPlanDebug, IndexOptimizerDebug mvicDebug, PathStepWithCondition pathPlan) {
		// Returns this when one index range can serve both comparisons. Null means this node gets
		// no index.
		if (isIndexUseBlocked()) return null;
		if (!isRangeComparable()) return null;
		boolean isBetween = bothLeavesApply(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug);
		return isBetween ? this : null;
	}

	@Override
	double scoreNode(EvaluationContext result, XQueryValue node, PathExprStep step, int contextPosition) {
		// A score of -1.0 means no match. The right child is only scored when the left matched.
		// With scores required, left 0.5 and right 0.8 give 0.4. Otherwise any match scores 1.0.
		double score1;
		if ((score1 = result.scorePredicate(getLeftChild(), node, step, contextPosition)) != -1.0) {
			double score2;
			if ((score2 = result.scorePredicate(getRightChild(), node, step, contextPosition)) != -1.0) {
				return result.getRequiredScore() ? score1*score2 : 1.0;
			}
		}
		return -1.0;
	}

	@Override
	protected ExternallyOptimizableCondition toExternalCondition(QueryContext2 context, PredicateHolder[] preds, boolean optimizerDebugEnabled) {
		if (isBetweenEligible(preds)) {
			// If the left child is a < or <= comparison, it is taken as lowerComparison and the
			// right as upperComparison. Otherwise the roles swap, so left > and right < gives
			// lower = right and upper = left. isBetweenEligible guarantees one child of each
			// direction.
			ValueComparisonStep lowerComparison = (getLeftChild().isLessOrEqual() || getLeftChild().isLessThan()
					? getLeftChild() : getRightChild()).asComparisonStep();
			ValueComparisonStep upperComparison = (getLeftChild().isLessOrEqual() || getLeftChild().isLessThan()
					? getRightChild() : getLeftChild()).asComparisonStep();
			// Relies on each comparison leaf producing an EOBinaryComparison as its external
			// condition.
			ExternallyOptimizableCondition.EOBinaryComparison lowerBound = (ExternallyOptimizableCondition.EOBinaryComparison) lowerComparison.toExternalCondition(context, preds, optimizerDebugEnabled);
			ExternallyOptimizableCondition.EOBinaryComparison upperBound = (ExternallyOptimizableCondition.EOBinaryComparison) upperComparison.toExternalCondition(context, preds, optimizerDebugEnabled);
			// The left child's QName names the whole between condition.
			return new ExternallyOptimizableCondition.EOBetween(getLeftChild().getQName(), lowerBound, upperBound, toDebugString(optimizerDebugEnabled));
		} else {
			ExternallyOptimizableCondition leftEOC = getLeftChild().toExternalCondition(context, preds, optimizerDebugEnabled);
			ExternallyOptimizableCondition rightEOC = getRightChild().toExternalCondition(context, preds, optimizerDebugEnabled);
			String pnodeString = toDebugString(optimizerDebugEnabled);
			// If either side cannot be optimized, the whole conjunction becomes non-optimizable,
			// keeping only the debug string.
			return leftEOC.isOptimizable() && rightEOC.isOptimizable() ? new ExternallyOptimizableCondition.EOAnd(leftEOC, rightEOC, pnodeString)
					: ExternallyOptimizableCondition.NonoptimizableEOCondition.of(pnodeString);
		}
	}

	private boolean isBetweenEligible(PredicateHolder[] preds) {
		if (!isRangeComparable()) return false;
		Pnode leftLeaf = getLeftChild().asComparisonStep();
		Pnode rightLeaf = getRightChild().asComparisonStep();
		// Both leaves must compare against predicates of the same value type. Otherwise the two
		// bounds are not combined into a between.
		if (leftLeaf.findPredicate(preds).getValueType() != rightLeaf.findPredicate(preds).getValueType()) return false;

		// One leaf must be a lower bound (> or >=) and the other an upper bound (< or <=), in
		// either order. Two > comparisons return false.
		if ((leftLeaf.isGreaterThan() || leftLeaf.isGreaterOrEqual()) && (rightLeaf.isLessThan() || rightLeaf.isLessOrEqual()))
			return true;
		if ((rightLeaf.isGreaterThan() || rightLeaf.isGreaterOrEqual()) && (leftLeaf.isLessThan() || leftLeaf.isLessOrEqual()))
			return true;
		return false;
	}
}
