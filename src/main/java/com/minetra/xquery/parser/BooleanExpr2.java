/*
 * A single-child expression whose static type is always exactly one boolean. It dispatches to its
 * own visit overload, and it counts as equivalent only to another BooleanExpr2 whose child is
 * equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.Settings.OptionNode;

import java.util.Map;

class BooleanExpr2 extends SingleChildExpr implements BindingClause
{
    BooleanExpr2(XQToken payload, OptionNode settings, AstNode childExpr)
    {
        super(payload, settings, childExpr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D parameter)
    {
        return visitor.visit(this, parameter);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof BooleanExpr2)
        {
            BooleanExpr2 o = (BooleanExpr2)other;
            return isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
