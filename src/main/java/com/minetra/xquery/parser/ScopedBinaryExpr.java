/*
 * A binary expression node that also carries a namespace prefix scope, fixed at construction, and
 * reports an item-star result type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ScopedBinaryExpr extends BinaryExpr
{
    final NamespaceContext2.PrefixScope scope;

    ScopedBinaryExpr(XQToken payload, Settings.OptionNode settings, AstNode lefthand, AstNode righthand,
            NamespaceContext2.PrefixScope scope)
    {
        super(payload, settings, lefthand, righthand);
        this.scope = scope;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if(other instanceof ScopedBinaryExpr)
        {
            ScopedBinaryExpr o = (ScopedBinaryExpr) other;
            // Scopes are compared by reference, so two structurally equal expressions built under
            // different scope objects are not equivalent; the operands are then checked by the
            // inherited comparison.
            return scope == o.scope && super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
