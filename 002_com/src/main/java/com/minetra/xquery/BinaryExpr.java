package com.minetra.xquery;

/**
 * An abstract base class for binary expressions
 *
 */

public abstract class BinaryExpr extends XQueryExpr {

    protected final XQueryExpr expr1;
    protected final XQueryExpr expr2;

    /**
     * Creates a new BinaryExpr
     * @param info the debug info
     * @param e1 the first child expression
     * @param e2 the second child expression
     */
    public BinaryExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2) {
        super(info);
        expr1 = e1;
        expr2 = e2;
    }

    /**
     * Null children are skipped. When both are present, expr1 is always visited before expr2.
     */
    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        if (expr1 != null) {
            visitor.accept(expr1);
        }
        if (expr2 != null) {
            visitor.accept(expr2);
        }
        
    }
}
