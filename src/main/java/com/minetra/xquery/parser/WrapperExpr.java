/*
 * Models an AST node that wraps one child expression and yields a single boolean, plugging into
 * the parser's visitor dispatch and equivalence checks through its SingleChildExpr base.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class WrapperExpr extends SingleChildExpr {

    WrapperExpr(XQToken token, Settings.OptionNode setting, AstNode expr) {
        super(token, setting, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        // Passing this with its static type WrapperExpr selects the ExprVisitor overload
        // visit(WrapperExpr), so each visitor handles this node separately.
        return visitor.visit(this, data);
    }

    /**
     * Always a single boolean, whatever the child's type.
     */
    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    /**
     * Only another WrapperExpr with an equivalent child matches.
     */
    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof WrapperExpr) {
            WrapperExpr o = (WrapperExpr) other;
            return super.isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
