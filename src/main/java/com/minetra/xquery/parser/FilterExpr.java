/*
 * Scoped binary AST node with a fixed filter result type. It dispatches itself to visitors and
 * matches only another FilterExpr that shares the same namespace scope object and has equivalent
 * left and right operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class FilterExpr extends ScopedBinaryExpr {
    FilterExpr(XQToken payload, Settings.OptionNode settings, NamespaceResolver.NamespaceScope scope, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings, scope, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }


    @Override
    SequenceType getResultType() {
        return SequenceType.FILTER_RESULT;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FilterExpr) {
            FilterExpr o = (FilterExpr)other;
            // Only another FilterExpr can match, so a UnionExpr or PathExpr2 with the same
            // operands and scope is not equivalent.
            return super.isEquivalentScope(o, equivalentVars);
        } else {
            return false;
        }
    }
}
