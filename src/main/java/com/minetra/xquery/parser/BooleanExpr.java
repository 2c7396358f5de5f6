/*
 * A leaf expression node with no state of its own; its result type is a fixed node type built from
 * codes 9 and 1, and any two instances are equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class BooleanExpr extends NonReplaceableNode
{
    BooleanExpr(XQToken token, Settings.OptionNode setting)
    {
        super(token, setting);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.nodeType((short) 9, (short) 1);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        // It has no operands, so the node's class alone decides equivalence.
        return other instanceof BooleanExpr;
    }
}
