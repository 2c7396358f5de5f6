/*
 * Scoped binary AST node with a fixed path result type. It dispatches itself to visitors and
 * matches only another PathExpr2 that shares the same namespace scope object and has equivalent
 * left and right operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class PathExpr2 extends ScopedBinaryExpr {
    PathExpr2(XQToken payload, Settings.OptionNode settings, NamespaceResolver.NamespaceScope scope, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings, scope, lefthand, righthand);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.PATH_RESULT;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof PathExpr2) {
            PathExpr2 o = (PathExpr2) other;
            // Delegating to isEquivalentScope keeps the scope comparison by reference, not by
            // contents.
            return super.isEquivalentScope(o, equivalentVars);
        } else {
            return false;
        }
    }
}
