/*
 * Base for leaf operator nodes in a path plan. Evaluation hands the node to the predicate holder
 * selected by its condition value, but only when the node has an expression or a full-text
 * selection. These nodes never yield an externally optimizable condition. During order-info
 * collection, a non-negated node copies the order-by settings onto itself when its
 * subtype-specific test against the current step succeeds.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.context.QueryContext2;

/**
 * An operator on an XPath expression
 *
 * @minetra.:internal used internally by the query engine
 */
public abstract class PathOperatorNode extends Pnode
{
    PathOperatorNode(final short stepType, final boolean negated)
    {
        super(stepType, negated);
    }


    @Override
    protected boolean evaluate(final QueryContext2 context, final PredicateHolder[] predicates)
    {
        boolean dm = false;
        // A node with neither an expression nor a selection evaluates to false without touching
        // the predicates array.
        if (getExpr() != null || getFullTextSelection() != null) {
            // getConditionValue() indexes the predicates array, so it must be a valid index
            // whenever this branch runs.
            dm = predicates[getConditionValue()].evaluatePredicate(context, this);
        }
        return dm;
    }


    /**
     * Creates the externally optimizable condition for the doc filter.
     */
    @Override
    protected ExternallyOptimizableCondition toExternalCondition(final QueryContext2 context,
                                                                 final PredicateHolder[] predicates,
                                                                 final boolean optimizerDebugEnabled)
    {
        return nonOptimizableCondition(optimizerDebugEnabled);
    }


    @Override
    void collectOrderInfo(final OrderInfoHolder.OrderInfo orderInfo, final Pnode currentStep)
    {
        if (isNegated()) {
            return;
        }
        boolean stepmatches;
        // Subtypes 6 and 7 are tested against the current step; any other subtype matches only
        // when there is no current step.
        switch (getSubtype()) {
            case 6:
                stepmatches = currentStep != null && currentStep.isAxisStep() &&
                    currentStep.getSubtype() == 2;
                break;
            case 7:
                // For subtype 7 the current step must be on the attribute axis with a matching
                // qualified name.
                stepmatches = currentStep != null && currentStep.isAttributeAxis() &&
                    getSubtype() == 7 && qnamesMatch(getQName(), currentStep.getQName());
                break;
            default:
                stepmatches = (currentStep == null);
                break;
        }
        // On a match all four order-by settings are overwritten together from orderInfo.
        if (stepmatches) {
            setOrderSpecIndex(orderInfo.getOrderIndex());
            setAscending(orderInfo.isAscending());
            setEmptyGreatest(orderInfo.isEmptyGreatest());
            setCollator(orderInfo.getCollator());
        }
    }
}
