/*
 * Represents a disjunction of two plan nodes on top of the shared binary plumbing. It reports
 * itself as a disjunction and a boolean operator, and copies the enclosing predicate's context
 * conditions down into both operands. It scores a node by trying the left operand first and the
 * right only as needed. It becomes an external or-condition only when both operands can be
 * optimized externally.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.List;

/**
 * Path node that represents an <em>'or'</em> operator in XPath.
 *
 * @minetra.:internal
 */
public class OrPathNode extends BinaryPathNode
{
    OrPathNode(final Pnode lhs, final Pnode rhs, final boolean negated)
    {
        super((short) 7, lhs, rhs, negated);
    }


    @Override
    protected boolean isDisjunction()
    {
        return true;
    }


    @Override
    protected OrPathNode asOrNode()
    {
        return this;
    }


    @Override
    protected String getDisplayName()
    {
        return "or";
    }


    @Override
    protected boolean isBooleanOperator()
    {
        return true;
    }


    @Override
    protected void propagateConditions()
    {
        // Returns early when this node is itself its parent step's predicate; only an or nested
        // deeper inside that predicate receives copied conditions.
        if (equals(getParentStep().getPred())) {
            return;
        }
        // If either operand is negated, no conditions are pushed down to either of them.
        if ((getLeftChild().isNegated() || getRightChild().isNegated())) {
            return;
        }

        // Requires setParentStep to have run already and the parent step to have a predicate at
        // this point.
        final List<Pnode> parentCCs = getParentStep().getPred().getContextConditions();
        for (final Pnode cc : parentCCs) {
            // Skips this node if it appears among the parent's conditions, so an or never becomes
            // a condition of its own operands; every other condition goes into both lists of both
            // operands.
            if (!equals(cc)) {
                getLeftChild().getContextConditions().add(cc);
                getRightChild().getContextConditions().add(cc);
                getLeftChild().getLocalConditions().add(cc);
                getRightChild().getLocalConditions().add(cc);
            }
        }
    }


    /**
     * A score of -1 means no match. With scores required, left 0.5 and right 0.8 give 1.3, and if
     * the right does not match the result is 0.5. Without required scores, a left match yields 1.0
     * and the right is never scored.
     */
    @Override
    double scoreNode(final EvaluationContext result, final XQueryValue node, final PathExprStep step,
                     final int contextPosition)
    {
        // Each scorePredicate result is either -1 for no match or a score.
        final double score1 = result.scorePredicate(getLeftChild(), node, step, contextPosition);
        double score;
        if (score1 != -1) {
            if (result.getRequiredScore()) {
                final double score2 = result.scorePredicate(getRightChild(), node, step, contextPosition);
                score = (score2 != -1) ? (score1 + score2) : score1;
            }
            else {
                score = 1.0;
            }
        }
        else {
            // Left did not match, so the right decides alone; when neither matches the result
            // stays -1.
            score = result.scorePredicate(getRightChild(), node, step, contextPosition);
        }
        return score;
    }


    @Override
    protected ExternallyOptimizableCondition toExternalCondition(final QueryContext2 context,
                                                                 final PredicateHolder[] predicates,
                                                                 final boolean optimizerDebugEnabled)
    {
        final ExternallyOptimizableCondition leftEOC =
            getLeftChild().getExternalCondition(context, predicates, optimizerDebugEnabled);
        final ExternallyOptimizableCondition rightEOC =
            getRightChild().getExternalCondition(context, predicates, optimizerDebugEnabled);
        final String pnodeString = toDebugString(optimizerDebugEnabled);
        // Both sides must be optimizable; an optimizable left with a non-optimizable right makes
        // the whole or non-optimizable, since filtering on the left alone could exclude documents
        // that satisfy only the right.
        if ((leftEOC.isOptimizable() && rightEOC.isOptimizable())) {
            return new ExternallyOptimizableCondition.EOOr(leftEOC, rightEOC, pnodeString);
        }
        else {
            return ExternallyOptimizableCondition.NonoptimizableEOCondition.of(pnodeString);
        }
    }
}
