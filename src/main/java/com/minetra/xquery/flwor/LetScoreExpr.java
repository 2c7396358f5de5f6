/*
 * Binds a ScoreBinding, built from the first operand and a clone of the caller's context, to the
 * variable, then returns the second operand evaluated in a variable clone that holds that binding.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.ScoreBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

/**
 * Let expression that binds a score binding of expr1 to a variable
 * and evaluates expr2 with it.
 */
public class LetScoreExpr extends BinaryExpr {

    final private Variable variable;

    public LetScoreExpr(ExprInfo info, Variable variable, XQueryExpr arg1, XQueryExpr arg2) {
        super(info, arg1, arg2);
        this.variable = variable;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // The binding gets its own clone of the context rather than the one the body sees.
        ScoreBinding score = new ScoreBinding(expr1, context.clone(true));

        final XQueryContext newContext = context.getVarClone();
        newContext.setVar(variable, score);
        XQueryResult result = expr2.createResult(newContext, ordered);
        return result;
    }

    /**
     * Unlike LetExpr, the result type is the body's alone, without widening by the first operand's
     * cardinality.
     */
    public SequenceType getType() {
        return expr2.getType();
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        // Same element name as LetExpr, so tree output shows both as let.
        return "let";
    }

}
