/*
 * Evaluates an XQuery "and" or "or" over a list of operands. It stops at the first operand whose
 * boolean value settles the result, and it gives its operands and its element name to plan
 * visitors.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

public class AndOrExpr extends CompoundExpr {

    private final boolean isAnd;
    private final XQueryExpr[] operands;

    public AndOrExpr(ExprInfo info, boolean asAndExpression, XQueryExpr[] operands) {
        super(info);
        this.isAnd = asAndExpression;
        this.operands = operands;
    }

    @Override
    protected boolean effectiveBoolean(QueryContext2 context) {
        boolean val = true;
        for (int i = 0; i < operands.length; i++) {
            val = operands[i].evaluate(context, false).getBooleanValue();
            // For "and" the loop stops at the first false, and for "or" at the first true.
            // Otherwise the last operand's value is returned. With no operands the result is true
            // for both kinds.
            if (val != isAnd) {
                break;
            }
        }
        return val;
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        for (XQueryExpr element : operands) {
            visitor.visit(element);
        }
    }

    @Override
    public String getElementName() {
        return isAnd ? "and" : "or";
    }
    
}
