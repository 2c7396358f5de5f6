/*
 * Represents a bracketed predicate on a path step, tested against each candidate node during
 * scoring. A precomputed value is read from the predicate holder; otherwise the expression is
 * evaluated, with the node and position variables bound in a separate context when they are used.
 * The resulting integer decides the match: -1 always matches, 0 never does, and a positive value
 * is compared with the node's position. A precomputed numeric predicate becomes an external
 * position condition.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.ResultSequence;

/**
 * Path node that represents a <em>'pred'</em> predicate node in XPath.
 *
 * @minetra.:internal
 */
public final class PredicatePathNode extends VariableBindingStep
{
    /**
     * Chooses between exact-position and up-to-position matching in scoreNode, and feeds
     * dependsOnPosition.
     */
    private final PredicateExpr.PredicateType predicateType;


    /**
     * Creates the externally optimizable condition for the doc filter.
     */
    @Override
    protected ExternallyOptimizableCondition toExternalCondition(final QueryContext2 context,
                                                                 final PredicateHolder[] predicates,
                                                                 final boolean optimizerDebugEnabled)
    {
        // Only a precomputed value whose expression has a numeric type, e.g. [3], becomes a
        // position condition keyed by getConditionValue(); anything else uses the inherited
        // handling.
        if (hasPrecomputedValue() && getExpr().getSequenceType().isNumeric()) {
            return new ExternallyOptimizableCondition.EOPosition(getConditionValue(),
                toDebugString(optimizerDebugEnabled));
        }
        return super.toExternalCondition(context, predicates, optimizerDebugEnabled);
    }


    public PredicatePathNode(final boolean negated, final Variable varc, final Variable varp,
                             final XQueryExpr pexpr,
                             final PredicateExpr.PredicateType predicateType)
    {
        // Passes null as the last argument and then sets the inherited operand field to the
        // expression directly.
        super((short) 4, negated, varc, varp, null);
        this.predicateType = predicateType;
        operand = pexpr;
    }


    @Override
    boolean isPredicate()
    {
        return true;
    }


    /**
     * Return whether the predicate depends on the context position.
     */
    @Override
    protected boolean dependsOnPosition()
    {
        // Only a NORMAL predicate with no node variable can be position-independent, and only when
        // its expression is statically boolean; [@x = 1] then counts as independent while [2] does
        // not.
        if (getPredicateType() == PredicateExpr.PredicateType.NORMAL && getNodeVar() == null) {
            return !getExpr().getSequenceType().isBoolean();
        }
        return true;
    }


    /**
     * Whether the predicate binds neither the node nor the position variable.
     */
    @Override
    protected boolean isVariableFree()
    {
        return (getNodeVar() == null && getPositionVar() == null);
    }


    /**
     * @return 1.0 if the predicate matches the node, -1.0 otherwise.
     */
    @Override
    double scoreNode(final EvaluationContext result, final XQueryValue node, final PathExprStep step,
                     final int contextPosition)
    {
        final PredicateHolder pred = getPredicate(result);

        int value;
        if (hasPrecomputedValue()) {
            value = pred.getPredicateValue();
        }
        else {
            QueryContext2 context = result.getQueryContext();
            QueryContext2 pContext;
            // Variables are bound in the context from getVarClone() only when one is used;
            // otherwise the given context is used as is.
            if (getNodeVar() != null || getPositionVar() != null) {
                pContext = context.getVarClone();
            }
            else {
                pContext = context;
            }
            if (getNodeVar() != null) {
                pContext.setVar(getNodeVar(), new ConstantValueSequence(node));
            }
            if (getPositionVar() != null) {
                // Without a step, the caller's context position is used; with one, the position is
                // the step's match count for the node.
                final int position = ((step == null) ? contextPosition : step.countMatches(node));
                pContext.setVar(getPositionVar(), new LongLiteralExpr(position));
            }
            final ResultSequence subResult = getExpr().evaluate(pContext, false);
            value = subResult.evaluatePredicate(predicateType);
        }
        boolean match;
        // -1 is expected only for NORMAL predicates and always matches.
        if (value == -1) {
            assert predicateType == PredicateExpr.PredicateType.NORMAL;
            match = true;
        }
        else if (value == 0) {
            match = false;
        }
        else {
            // A positive value is a position: NORMAL requires equality, the other type accepts any
            // position up to the value; value 3 matches only position 3 for NORMAL, but every
            // position up to 3 otherwise.
            if (step == null) {
                if (predicateType == PredicateExpr.PredicateType.NORMAL) {
                    match = (value == contextPosition);
                }
                else {
                    match = value >= contextPosition;
                }
            }
            else {
                // With a step, the position test is handed to it along with the predicate type.
                match = step.matchesPosition(node, value, predicateType);
            }
        }
        return ((match) ? 1.0 : -1.0);
    }


    @Override
    String getDisplayName()
    {
        return "predicate";
    }


    PredicateExpr.PredicateType getPredicateType()
    {
        return predicateType;
    }
}
