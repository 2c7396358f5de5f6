/*
 * Single-child AST node whose result type is fixed at ITEM_STAR whatever its child is; it counts
 * as equivalent only to another UnaryExprA, with the child comparison left to SingleChildExpr.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class UnaryExprA extends SingleChildExpr {
    UnaryExprA(XQToken payload, Settings.OptionNode settings, AstNode2 expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof UnaryExprA) {
            UnaryExprA o = (UnaryExprA) other;
            return super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
