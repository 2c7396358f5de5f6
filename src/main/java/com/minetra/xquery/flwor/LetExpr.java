/*
 * Binds the first operand, wrapped with the caller's context in a LocalBinding, to the variable in
 * a cloned context, and returns the second operand's result evaluated there; getType widens the
 * body's type by the bound expression's cardinality.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.LocalBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;

/**
 * Compiled version of the let expression.
 */
final public class LetExpr extends BinaryExpr {

    /**
     * May be null; the body is then evaluated without any new binding.
     */
    final private Variable variable;

    /**
     * Constructs a LetExpr
     */
    public LetExpr(ExprInfo info, Variable variable, XQueryExpr arg1, XQueryExpr arg2) {
        super(info, arg1, arg2);
        this.variable = variable;
    }

    /**
     * Evaluate the Let expression
     */
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        LocalBinding binding = new LocalBinding(expr1, context, ordered);

        // A variable clone keeps the new binding out of the caller's context.
        final XQueryContext newContext = context.getVarClone();
        if (variable != null) {
            binding.setVariableName(variable.getName());
            newContext.setVar(variable, binding);
        }
        return expr2.createResult(newContext, ordered);
    }

    /** The type of expr2, widened by the cardinality of expr1 */
    public SequenceType getType() {
        SequenceType retType = expr2.getType();
        SequenceType inExpType = expr1.getType();
        // Example: if expr1 may be empty, the result type is marked as possibly empty too, even
        // when expr2 alone is exactly one.
        if (inExpType.isZeroPossible()) {
            retType = retType.setZeroPossible(true);
        }
        if (inExpType.isMorePossible()) {
            retType = retType.setMorePossible(true);
        }
        return retType;
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "let";
    }
}
