/*
 * Represents a name test on one child expression, holding a prefix scope, a QName and an optional
 * flag. Its result type is a node test for that name over any atomic type, and the optional flag
 * picks between the two short codes passed. Equivalence requires an equal name, the same scope
 * object, the same flag and an equivalent child.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

import java.util.Map;

import javax.xml.namespace.QName;

class NameTestExpr2 extends SingleChildExpr
{
    /**
     * Prefix scope, compared by reference in isEquivalent.
     */
    NamespaceContext2.PrefixScope scope;
    QName name;
    boolean optional;

    NameTestExpr2(XQToken token, Settings.OptionNode setting, NamespaceContext2.PrefixScope scope, QName name, boolean optional, AstNode expr)
    {
        super(token, setting, expr);
        this.scope = scope;
        this.name = name;
        this.optional = optional;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        // The short argument is 3 when optional is true and 0 otherwise.
        return SequenceType.nodeTest(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, name, optional ? (short) 3 : (short) 0, false);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof NameTestExpr2)
        {
            final NameTestExpr2 o = (NameTestExpr2)other;
            // QName.equals compares namespace URI and local part and ignores the prefix, so names
            // written with different prefixes for the same namespace match.
            return  (this.name.equals(o.name))
                    && scope==o.scope
                    && optional==o.optional
                    && super.isEquivalentChild(o,equivalentVars);
        }
        return false;
    }
}
