/*
 * Represents a node constructor that carries a QName and one child expression, plus a flag named
 * computed. Its result type is built from the node's name with MinetraXQueryValueIf.ANY_TYPE.
 * Equivalence is delegated to NamedExpr's name-and-child check.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class ComputedNodeExpr extends NamedExpr
{
    boolean computed;

    ComputedNodeExpr(XQToken token, Settings.OptionNode setting, QName name, AstNode expr, boolean computed)
    {
        super(token, setting, expr, name);
        this.computed = computed;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        // The two short arguments are passed as given; only the name varies per instance.
        return SequenceType.create((short) 2, name, MinetraXQueryValueIf.ANY_TYPE, (short) 0);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof ComputedNodeExpr)
        {
            final ComputedNodeExpr o = (ComputedNodeExpr)other;
            // Only the name and child are compared through isEquivalentNamed; the computed flag
            // plays no part.
            return super.isEquivalentNamed(o, equivalentVars);
        }
        return false;
    }
}
