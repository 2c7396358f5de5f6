/*
 * Represents a namespace declaration built from a prefix operand and a URI operand within a prefix
 * scope. Equivalence is accepted only against another NamespaceDeclExpr. It then checks the same
 * scope object and equivalent prefix and URI operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class NamespaceDeclExpr extends ScopedBinaryExpr2
{
    NamespaceDeclExpr(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, AstNode prefixExpr, AstNode uriExpr)
    {
        // The prefix is stored as the left operand and the URI as the right one, so replaceChild
        // and equivalence treat them positionally.
        super(payload, settings, scope, prefixExpr, uriExpr);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        // The node built is an xmlns attribute.
        return SequenceType.ATTRIBUTE_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof NamespaceDeclExpr)
        {
            final NamespaceDeclExpr o = (NamespaceDeclExpr) other;
            // Resolves to ScopedBinaryExpr2's overload, so scope identity is checked before both
            // operands.
            return super.isEquivalent(o, equivalentVars);
        }

        return false;
    }
}
