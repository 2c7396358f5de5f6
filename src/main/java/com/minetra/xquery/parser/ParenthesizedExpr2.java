/*
 * Keeps parentheses as a node of their own. Its result type is taken from the enclosed expression,
 * and it matches only another ParenthesizedExpr2 whose child matches.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A parenthesized expression kept as its own node; its result is that of the enclosed expression.
 */
class ParenthesizedExpr2 extends SingleChildExpr {

    ParenthesizedExpr2(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // A bare expression does not match the same expression inside parentheses, because the
        // node types differ.
        return other instanceof ParenthesizedExpr2 && isEquivalentChild((ParenthesizedExpr2) other, equivalentVars);
    }
}
