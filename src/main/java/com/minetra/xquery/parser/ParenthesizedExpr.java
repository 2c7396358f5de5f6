/*
 * A sequence expression written in parentheses; it inherits all sequence behaviour and only routes
 * visitors to its own visit overload.
 */
package com.minetra.xquery.parser;

import java.util.List;

/**
 * A parenthesized expression, e.g. {@code ("foo", 123)};
 */
class ParenthesizedExpr extends SequenceExpr2 {
    public ParenthesizedExpr(XQToken token, Settings.OptionNode setting, List<AstNode> children) {
        super(token, setting, children);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }
}
