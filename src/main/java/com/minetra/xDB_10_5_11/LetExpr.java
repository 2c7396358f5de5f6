/*
 * Binds the let variable to a lazy sequence over the bound expression and evaluates the return
 * expression with it in scope.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.LazySequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

/** let $var = ContextExpr return ReturnExpr */
public final class LetExpr extends BinaryExpr {

    private final Variable variable;

    public LetExpr(ExprInfo info, Variable variable, XQueryExpr e1, XQueryExpr e2) {
        super(info, e1, e2);
        this.variable = variable;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // The lazy binding captures the outer context, not newContext, so the bound expression
        // never sees its own variable; the ordered flag is passed on to it.
        LazySequence binding = new LazySequence(firstOperand, context, ordered);
        QueryContext2 newContext = context.getVarClone();
        // With a null variable nothing is bound, but the return expression still runs in a fresh
        // variable clone.
        if (variable != null) {
            binding.setName(variable.getName());
            newContext.setVar(variable, binding);
        }
        return secondOperand.evaluate(newContext, ordered);
    }

    @Override
    public SequenceType getSequenceType() {
        SequenceType retType = secondOperand.getSequenceType();
        SequenceType inExpType = firstOperand.getSequenceType();
        // The return type is widened from the bound expression's type: if the bound expression may
        // be empty, the result may be empty too, and if it allows many items, the result is marked
        // as allowing many as well.
        if (inExpType.isEmptyAllowed()) {
            retType = retType.withEmptyAllowed(true);
        }
        if (inExpType.allowsMany()) {
            retType = retType.withMultiplicity(true);
        }
        return retType;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink etvn) {
        super.visitAttributes(etvn);
        etvn.setAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "let";
    }
}
