package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

/**
 *
 * A class representing the 'and' and 'or' expression
 *
 */

public class AndOrExpr extends BooleanExpr {

    private final boolean and;
    private final XQueryExpr[] expressions;

    /**
     * Creates a new 'and' or 'or' expression with the list of expressions to
     * evaluate
     * @param info the debug info
     * @param asAndExpression if true this is an 'and' expression, otherwise an 'or' expression
     * @param e the expressions to evaluate
     */
    public AndOrExpr(ExprInfo info, boolean asAndExpression, XQueryExpr[] e) {
        super(info);
        and = asAndExpression;
        expressions = e;
    }

    /**
     * Evaluation stops at the first child whose value differs from the operator, so 'and' stops at
     * the first false and 'or' at the first true. Later children are never evaluated. With no
     * children the result is true for both.
     */
    protected boolean getBooleanValue(XQueryContext context) {
        // evaluate the expressions in order and stop at the first one that returns
        // 'false' for 'and' or 'true' for 'or'; the last evaluated value is returned
        boolean val = true;
        for (int i = 0; i < expressions.length; i++) {
            val = expressions[i].createResult(context, false).getBooleanValue();
            // Example: 'and' over [true, false, true] stops at index 1 and returns false.
            if (val != and)
                break;
        }
        return val;
    }

    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        for (XQueryExpr expr : expressions) {
            visitor.accept(expr);
        }
    }

    public String getElementName() {
        return and ? "and" : "or";
    }
}
