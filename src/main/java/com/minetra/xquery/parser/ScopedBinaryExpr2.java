/*
 * Adds a prefix scope to a binary expression and extends operand equivalence with a scope identity
 * check. Concrete scoped nodes call this from their own isEquivalent.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class ScopedBinaryExpr2 extends BinaryExpr
{
    final NamespaceContext2.PrefixScope scope;

    ScopedBinaryExpr2(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, AstNode lefthand, AstNode righthand)
    {
        super(payload, settings, lefthand, righthand);
        this.scope = scope;
    }

    boolean isEquivalent(final ScopedBinaryExpr2 other, Map<Variable, Variable> equivalentVars)
    {
        // Scopes match only if they are the same object; operands are compared only after that.
        return this.scope == other.scope
                && super.isEquivalent(other, equivalentVars);
    }
}
