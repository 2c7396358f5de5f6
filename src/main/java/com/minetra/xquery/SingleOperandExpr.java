/*
 * Base for expressions that wrap one operand expression; plan visitors reach that operand through
 * visitChildren, which skips it when null.
 */
package com.minetra.xquery;

public abstract class SingleOperandExpr extends XQueryExpr {
    protected XQueryExpr operand;
    
    protected SingleOperandExpr(ExprInfo exprInfo, XQueryExpr operand) {
        super(exprInfo);
        this.operand = operand;
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        if (operand != null) {
            visitor.visit(operand);
        }
    }
}
