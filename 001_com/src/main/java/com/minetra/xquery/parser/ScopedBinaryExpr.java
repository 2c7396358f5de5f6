/*
 * Binary AST node that also carries the namespace scope it was parsed in. Two such nodes are
 * equivalent only when they share the very same scope object and their operands are equivalent.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class ScopedBinaryExpr extends BinaryExpr {
    final NamespaceResolver.NamespaceScope scope;

    ScopedBinaryExpr(XQToken payload, Settings.OptionNode settings, NamespaceResolver.NamespaceScope scope, AstNode2 lefthand, AstNode2 righthand) {
        super(payload, settings, lefthand, righthand);
        this.scope = scope;
    }


    boolean isEquivalentScope(ScopedBinaryExpr other, Map<Variable, Variable> equivalentVars) {
        return scope == other.scope && super.isEquivalentBinary(other, equivalentVars);
    }
}
