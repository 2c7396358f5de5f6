/*
 * Represents a scoped binary sequence node with two operands. Its result type is a single
 * processing instruction. Equivalence is accepted only against another SequenceExpr4 and checks
 * scope identity, then both operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class SequenceExpr4 extends ScopedBinaryExpr2
{
    SequenceExpr4(XQToken payload, Settings.OptionNode settings, NamespaceContext2.PrefixScope scope, AstNode lefthand, AstNode righthand)
    {
        super(payload, settings, scope, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.PROCESSING_INSTRUCTION_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof SequenceExpr4)
        {
            final SequenceExpr4 o = (SequenceExpr4) other;
            // Resolves to ScopedBinaryExpr2's overload, not BinaryExpr's, because o is statically
            // a ScopedBinaryExpr2 subtype.
            return super.isEquivalent(o, equivalentVars);
        }

        return false;
    }
}
