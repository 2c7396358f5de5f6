/*
 * Conjunction node in a predicate tree. It combines the scores of its two children, flattens
 * nested conjunctions into a list of conditions, and recognises a pair of inequality comparisons
 * on one value as a range: for an index lookup through indexUsable and addLookupStepToKeyList, and
 * as a between condition when building externally optimizable conditions. Any other shape falls
 * back to a plain pairwise conjunction or to a non-optimizable condition.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

public class PnodeAnd extends PnodeLogicalOperator {
	PnodeAnd(final Pnode leftChild, final Pnode rightChild, final boolean negated) {
		super((short) 6, leftChild, rightChild, negated);
	}

	boolean areBothChildrenPnodeComparisons() {
		return (getLeftChild().isComparisonNode() &&
					getRightChild().isComparisonNode());
	}

	protected boolean isAndNode() {
		return true;
	}

	protected PnodeAnd asPnodeAnd() {
		return this;
	}

	protected String getTypeAsString() {
		return "and";
	}

	/**
	 * True when this node or anything below it is negated or uses such constructs, checked left
	 * before right.
	 */
	protected boolean usesNotOrOr() {
		if (isNegated()) {
			return true;
		}
		if (getLeftChild().usesNotOrOr()) {
			return true;
		}
		if (getRightChild().usesNotOrOr()) {
			return true;
		}
		return false;
	}

	/**
	 * With a negated child the conjunction is passed on whole as one condition; otherwise the
	 * children add their own conditions, so (a and b) and c yields a, b and c.
	 */
	protected void addConjunctionConditions(final List<Pnode> conditions) {
		if (getLeftChild().isNegated() || getRightChild().isNegated()) {
			super.addConjunctionConditions(conditions);
		} else {
			getLeftChild().addConjunctionConditions(conditions);
			getRightChild().addConjunctionConditions(conditions);
		}
	}

	/**
	 * Precondition: the right child is a comparison; the left child starts the lookup and the
	 * right one limits the range of the step index that addLookupStep returned.
	 */
	protected Pnode addLookupStepToKeyList(final IndexKeyList keyList) {
		final Pnode startLookupStep;
		final PnodeComparison endLookupStep;
		startLookupStep = getLeftChild();

		endLookupStep = getRightChild().asPnodeComparison();

		final int stepIndex = keyList.addLookupStep(startLookupStep, startLookupStep.getOrderSpecIndex());
		keyList.setRangeLimit(endLookupStep, stepIndex);
		return startLookupStep;
	}

	private boolean isBetweenNode(XQueryContext context, final PISpec value, final MinetraIndex index, final int indexValueType, final boolean indexIsFullText, final Predicate[] preds, InodePair pathPlan, final QueryPlanDebug queryPlanDebug, final MatchingValueIndexConditionDebug mvicDebug) {
		final boolean descending;
		// The left leaf fixes the direction: an upper-bound inequality gives descending, a
		// lower-bound one ascending, and any other comparison rules out a range.
		PnodeComparison leftLeaf = getLeftChild().asPnodeComparison();
		if (leftLeaf.isUpperBoundInequality()) {
			descending = true;
		} else if (leftLeaf.isLowerBoundInequality()) {
			descending = false;
		} else {
			return false;
		}
		PnodeComparison rightLeaf = getRightChild().asPnodeComparison();

		// Both leaves must fit the index on their own and their limit types must agree with the
		// chosen direction.
		final boolean result = leftLeaf.valueComparisonFitsIndex(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug) &&
				rightLeaf.valueComparisonFitsIndex(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug) &&
				leftLeaf.rangeLimitTypeMatches(rightLeaf, descending, preds);
		if (result) {
			return true;
		} else {
			return false;
		}
	}

	protected Pnode indexUsable(final XQueryContext context, 
								 final PISpec value,
								 final MinetraIndex index,
								 final int indexValueType,
								 final boolean indexIsFullText,
								 final Predicate[] preds,
								 final boolean fromSlashSlash,
								 final QueryPlanDebug queryPlanDebug,
								 final MatchingValueIndexConditionDebug mvicDebug,
								 final InodePair pathPlan) {
		// only usable as a range lookup formed by two non negated comparisons
		if (!isEitherChildNegated() && areBothChildrenPnodeComparisons()) {
			final boolean isBetween = isBetweenNode(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug);
			return (isBetween ? this : null);
		} else {
			return null;
		}
	}

	double predicateMatches(final PathExprResult result, final XQueryValueIf node, final Inode step, final int contextPosition) {
	    double score;
	    double score1;
	    double score2;
		// The right child is not evaluated once the left returns -1; with scores required, 0.5 and
		// 0.8 give 0.4, otherwise a match scores 1.
		if (((score1 = result.predicateMatches(getLeftChild(), node, step, contextPosition)) != -1) && ((score2 = result.predicateMatches(getRightChild(), node, step, contextPosition)) != -1)) {
		    if (result.getRequiredScore()) {
	          score = score1 * score2;
	        } else {
	          score = 1;
	        }
		} else {
			score = -1;
		}
		return score;
	}

	protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(final XQueryContext context, final Predicate[] preds, final boolean optimizerDebugEnabled) {
		if (isEOBetween(preds)) {
			final PnodeComparison lowerComparison, upperComparison;
			// isEOBetween guarantees one lower and one upper bound: for x < 10 and x >= 2 the left
			// child is not GE or GT, so the lower bound is the right child (x >= 2) and the upper
			// bound is the left (x < 10).
			lowerComparison = (getLeftChild().isGEXNode() || getLeftChild().isGTXNode() ? getLeftChild() : getRightChild()).asPnodeComparison();
			upperComparison = (getLeftChild().isGEXNode() || getLeftChild().isGTXNode() ? getRightChild() : getLeftChild()).asPnodeComparison();
			final ExternallyOptimizableCondition.EOBinaryComparison lowerBound, upperBound;
			lowerBound = (ExternallyOptimizableCondition.EOBinaryComparison)lowerComparison.buildExternallyOptimizableConditonCore(context, preds, optimizerDebugEnabled);
			upperBound = (ExternallyOptimizableCondition.EOBinaryComparison)upperComparison.buildExternallyOptimizableConditonCore(context, preds, optimizerDebugEnabled);
			return (new ExternallyOptimizableCondition.EOBetween(getLeftChild().getQName(), lowerBound, upperBound, getOptimizerDebugString(optimizerDebugEnabled)));
		} else {
			final ExternallyOptimizableCondition leftEOC = getLeftChild().buildExternallyOptimizableConditon(context, preds, optimizerDebugEnabled),
					rightEOC = getRightChild().buildExternallyOptimizableConditon(context, preds, optimizerDebugEnabled);
			final String pnodeString = getOptimizerDebugString(optimizerDebugEnabled);
			// A conjunction is optimizable only when both sides are; one non-optimizable side
			// makes the whole node non-optimizable.
			if (leftEOC.isOptimizable() && rightEOC.isOptimizable()) {
				return (new ExternallyOptimizableCondition.EOAnd(leftEOC, rightEOC, pnodeString));
			} else {
				return (ExternallyOptimizableCondition.NonoptimizableEOCondition.getInstance(pnodeString));
			}
		}
	}

	/**
	 * True only for two comparisons whose predicates share a value type and that pair an LT or LE
	 * with a GT or GE, in either order.
	 */
	private boolean isEOBetween(final Predicate[] preds) {
	   if (!areBothChildrenPnodeComparisons()) {
	      return false;
	   }
		final Pnode leftLeaf, rightLeaf;
		leftLeaf = getLeftChild().asPnodeComparison();
		rightLeaf = getRightChild().asPnodeComparison();
		if (leftLeaf.getPredicate(preds).getValueType() != rightLeaf.getPredicate(preds).getValueType()) {
			return (false);
		} else {
			if ((leftLeaf.isLTXNode() || leftLeaf.isLEXNode()) && (rightLeaf.isGTXNode() || rightLeaf.isGEXNode())) {
				return (true);
			} else if ((rightLeaf.isLTXNode() || rightLeaf.isLEXNode()) && (leftLeaf.isGTXNode() || leftLeaf.isGEXNode())) {
				return (true);
			} else {
				return (false);
			}
		}
	}
}
