/*
 * Scoped binary AST node with a fixed union result type. It dispatches itself to visitors and
 * matches only another UnionExpr that shares the same namespace scope object and has equivalent
 * operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class UnionExpr extends ScopedBinaryExpr {
    UnionExpr(XQToken payload, Settings.OptionNode settings, NamespaceResolver.NamespaceScope scope, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings, scope, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }


    @Override
    SequenceType getResultType() {
        return SequenceType.UNION_RESULT;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // The class check keeps a union from matching a path or filter node built from the same
        // operands and scope.
        if (other instanceof UnionExpr) {
            UnionExpr o = (UnionExpr)other;
            return super.isEquivalentScope(o, equivalentVars);
        } else {
            return false;
        }
    }
}
