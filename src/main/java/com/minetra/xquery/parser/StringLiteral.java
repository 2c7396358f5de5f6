/*
 * Text-holding AST node for a string literal. It dispatches itself to visitors and reports the
 * single-text result type, the same one TextConstructor uses.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

class StringLiteral extends TextNode {
    public StringLiteral(XQToken payload, Settings.OptionNode settings, String text) {
        super(payload, settings, text);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.TEXT_ONE;
    }
}
