/*
 * Text-holding AST node for a text constructor. It dispatches itself to visitors and reports the
 * same single-text result type as StringLiteral.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

class TextConstructor extends TextNode {
    TextConstructor(XQToken payload, Settings.OptionNode settings, String text) {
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
