/*
 * A text node for a string literal whose result type is always the fixed ATOMIC_318, whatever its
 * text; visitors get their own overload.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

class StringLiteralExpr extends TextNode {
    StringLiteralExpr(XQToken payload, Settings.OptionNode settings, String text) {
        super(payload, settings, text);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType(){
        return SequenceType.ATOMIC_318;
    }
}
