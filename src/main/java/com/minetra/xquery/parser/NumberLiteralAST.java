/*
 * AST node for a numeric literal whose static type is chosen from the lexer token type of the
 * literal.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.SequenceType;

class NumberLiteralAST extends LiteralAST {

    NumberLiteralAST(XQToken payload, Settings.OptionNode settings, String value) {
        super(payload, settings, value);
    }

    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitNumberLiteral(this, data);
    }

    SequenceType getResultType() {
        // Each of the three accepted token types maps to its own single atomic type code. Any
        // other type is an internal error, not a query error.
        switch (getType()) {
        case 79:
            return SequenceType.atomicSingleType((short) 304);
        case 83:
            return SequenceType.atomicSingleType((short) 303);
        case 150:
            return SequenceType.atomicSingleType((short) 305);
        default:
            throw new MinetraXQueryInternalException("unexpected number literal type " + getType());
        }
    }

}
