/*
 * A named expression used as a path step, wrapping a child expression and a QName handled by
 * NamedExpr, and dispatching visitors to its own visit overload.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class NamedStep extends NamedExpr
{
    NamedStep(XQToken payload, Settings.OptionNode settings, AstNode expr, QName name)
    {
        super(payload, settings, expr, name);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D param)
    {
        return visitor.visit(this, param);
    }

    @Override
    SequenceType getResultType()
    {
        // The type is built from kind code 7, this step's name, the any-type value and cardinality
        // code 0, so it depends on the name and not on the wrapped expression.
        return SequenceType.create((short) 7, name, MinetraXQueryValueIf.ANY_TYPE, (short) 0);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if(other instanceof NamedStep)
        {
            NamedStep o = (NamedStep) other;
            // Only another NamedStep can match; the shared name-and-child comparison is delegated
            // with the same variable map.
            return isEquivalentNamed(o, equivalentVars);
        }
        return false;
    }
}
