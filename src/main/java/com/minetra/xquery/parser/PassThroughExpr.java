/*
 * Node that wraps one child and passes its result type through. It matches only another
 * PassThroughExpr whose child matches under the variable map.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Unordered expression. Its result type is that of the wrapped
 * expression.
 */
class PassThroughExpr
    extends SingleChildExpr {

    PassThroughExpr(XQToken token, Settings.OptionNode setting, AstNode expr) {
        super(token, setting, expr);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }    

    @Override
    boolean isEquivalent(AstNode other, Map<Variable,Variable> equivalentVars) {
        // A PassThroughExpr never matches its own child standing alone, because the type check
        // comes first.
        if (other instanceof PassThroughExpr) {
            PassThroughExpr o = (PassThroughExpr) other;
            return isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
