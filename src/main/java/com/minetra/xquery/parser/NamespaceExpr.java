/*
 * Scoped binary AST node whose left operand is the prefix expression and whose right operand is
 * the uri expression. It reports the same fixed result type as a filter. It is equivalent only to
 * another NamespaceExpr with the same scope and equivalent operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Extension similar to a filter expression, declaring a namespace from a prefix
 * expression and a uri expression.
 */
class NamespaceExpr extends ScopedBinaryExpr {
    NamespaceExpr(XQToken payload, Settings.OptionNode settings, NamespaceResolver.NamespaceScope scope, AstNode2 prefixExpr, AstNode2 uriExpr) {
        // Operand order matters: getLeft returns the prefix and getRight the uri, and equivalence
        // compares them in that order.
        super(payload, settings, scope, prefixExpr, uriExpr);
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
        if (other instanceof NamespaceExpr) {
            NamespaceExpr o = (NamespaceExpr)other;
            return super.isEquivalentScope(o, equivalentVars);
        } else {
            return false;
        }
    }
}
