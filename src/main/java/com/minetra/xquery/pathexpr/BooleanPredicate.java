/*
 * Predicate step that tests each node by evaluating an arbitrary expression. Before evaluation it
 * binds whichever of the node, position and score variables are present, then maps the boolean
 * outcome onto the score convention used by scoreNode: 1.0 for a match and -1.0 for a rejected
 * node.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.DoubleLiteralExpr;
import com.minetra.xquery.context.LongLiteralExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

final class BooleanPredicate extends VariableBindingStep {

    public BooleanPredicate(boolean negated, Variable nodeVar, Variable positionVar, Variable scoreVar, XQueryExpr expr) {
        super((short) 5, negated, nodeVar, positionVar, scoreVar);
        operand = expr;
    }

    @Override
    double scoreNode(EvaluationContext result, XQueryValue node, PathExprStep step, int contextPosition) {
        QueryContext2 context = result.getQueryContext();
        QueryContext2 pContext;
        // With no variables to bind, the caller's context is used as is. Otherwise bindings are
        // set on the context from getVarClone, not on the caller's.
        if (getNodeVar() == null && getPositionVar() == null && getScoreVar() == null)
            pContext = context;
        else
            pContext = context.getVarClone();
        if (getNodeVar() != null)
            pContext.setVar(getNodeVar(), new ConstantValueSequence(node));
        if (getPositionVar() != null) {
            // When no step is given, as PathStepWalker passes null, the supplied contextPosition
            // is used. Otherwise the position is recounted with step.countMatches(node).
            int position = step == null ? contextPosition : step.countMatches(node);
            pContext.setVar(getPositionVar(), new LongLiteralExpr(position));
        }
        if (getScoreVar() != null)
            pContext.setVar(getScoreVar(), new DoubleLiteralExpr(node.getScore()));

        ResultSequence subResult = getExpr().evaluate(pContext, false);
        // A true result always scores 1.0, whatever the node's own score. False gives -1.0, the
        // no-match value the other scoreNode methods also use.
        return subResult.getBooleanValue() ? 1.0 : -1.0;
    }

    @Override
    String operatorName() {
        return "boolean";
    }
}
