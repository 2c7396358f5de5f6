/*
 * Represents a string literal held as a TextNode. It dispatches to its own visitor method and has
 * a single-text result type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

/**
 * Equivalence and text storage come from TextNode; only the visit dispatch and the result type are
 * defined here.
 */
class StringLiteralExpr2 extends TextNode
{
    public StringLiteralExpr2(XQToken payload, Settings.OptionNode settings, String text)
    {
        super(payload, settings, text);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType()
    {
        return SequenceType.TEXT_ONE;
    }
}
