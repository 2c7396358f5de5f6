/*
 * Wraps one expression, which may be null, as a full-text selection with the shared base state.
 * Replacement and equivalence handle this expression first and then defer to the base class.
 */
package com.minetra.xquery.parser;

import java.util.Map;

class ExpressionSelection extends BaseSelection {
    private AstNode expr;

    ExpressionSelection(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings);
        this.setExpr(expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setExpr(AstNode expr) {
        this.expr = expr;
        // A null expression is allowed and simply left without a parent.
        if (expr != null)
            expr.setParent(this);
    }

    AstNode getExpr() {
        return expr;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (this.expr == oldChild) {
            this.setExpr(newChild);
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ExpressionSelection) {
            final ExpressionSelection o = (ExpressionSelection) other;
            // Two null expressions count as equal; a null on this side with a non-null on the
            // other does not.
            return (this.expr != null ? this.expr.isEquivalent(o.expr, equivalentVars) : o.expr == null)
                && super.isSameAs(o, equivalentVars);
        }
        return false;
    }
}
