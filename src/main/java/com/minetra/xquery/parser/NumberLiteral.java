/*
 * AST leaf for a numeric literal whose static type is chosen from the parser token type, not from
 * the text.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.SequenceType;

class NumberLiteral extends TextNode {

    NumberLiteral(XQToken payload,  Settings.OptionNode settings, String text) {
        super(payload, settings, text);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // Each literal token type maps to one atomic single type. For example, 42 gives integer,
        // 4.2 gives decimal and 4.2e0 gives double. Any other token type raises an internal
        // exception.
        switch (getType()) {
            case XQueryParser.DecimalLiteral:
                return SequenceType.atomicSingleType(MinetraXQueryValueIf.DECIMAL);
            case XQueryParser.IntegerLiteral:
                return SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER);
            case XQueryParser.DoubleLiteral:
                return SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE);
            default:
                throw new MinetraXQueryInternalException("unexpected number literal type " + getType());
        }
    }
}
