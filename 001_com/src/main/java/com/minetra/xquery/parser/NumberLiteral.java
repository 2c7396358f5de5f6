/*
 * A numeric literal node whose text is kept by TextNode and whose static type is chosen from its
 * token type.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.SequenceType;

class NumberLiteral extends TextNode {

    NumberLiteral(XQToken t, Settings.OptionNode options, String text) {
        super(t, options, text);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    @Override
    SequenceType getResultType() {
        // maps the literal's token type to its atomic type code
        switch (getType()) {
            case 79:
                return SequenceType.atomicSingleType((short) 304);
            case 83:
                return SequenceType.atomicSingleType((short) 303);
            case 150:
                return SequenceType.atomicSingleType((short) 305);
            // Any token type other than the three listed has no type mapping and raises an
            // internal exception carrying the type number.
            default:
                throw new MinetraXQueryInternalException("unexpected number literal type " + getType());
        }
    }
}
