/*
 * String literal node whose text is kept by the literal base class. Visitors dispatch to
 * visitStringLiteral, and its type is a fixed atomic sequence type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

class StringLiteralAST extends LiteralAST {
    StringLiteralAST(XQToken payload, Settings.OptionNode settings, String text) {
        super(payload, settings, text);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitStringLiteral(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ATOMIC_318;
    }
}
