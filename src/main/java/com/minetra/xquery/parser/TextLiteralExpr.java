/*
 * Represents a literal text node built on TextNode. It has its own visitor entry and always
 * reports a single text item as its result type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

/**
 * Equivalence is inherited from TextNode, so a TextLiteralExpr is compared by TextNode's rules.
 */
class TextLiteralExpr extends TextNode
{
    TextLiteralExpr(XQToken payload, Settings.OptionNode settings, String text)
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
