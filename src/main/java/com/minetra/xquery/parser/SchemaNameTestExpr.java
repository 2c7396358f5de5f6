/*
 * Represents a NameTestExpr2 variant with its own visitor entry and a single-boolean result type.
 * Equivalence is inherited, so it is compared on name, scope, flag and child like any
 * NameTestExpr2.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import javax.xml.namespace.QName;

class SchemaNameTestExpr extends NameTestExpr2
{
    SchemaNameTestExpr(XQToken token, Settings.OptionNode setting, NamespaceContext2.PrefixScope scope, QName name, boolean optional, AstNode expr)
    {
        super(token, setting, scope, name, optional, expr);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.BOOLEAN_ONE;
    }
}
