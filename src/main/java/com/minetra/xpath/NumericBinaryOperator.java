package com.minetra.xpath;

/**
 * Represents a binary operator the add type of operations.
 */
public class NumericBinaryOperator extends BinaryOperator {
    @Override
    public XPathObject evaluate(XPathObject l, XPathObject r) {
        // Both operands go to add, and the result is wrapped as a number value.
        return new NumberValue(l.add(r));
    }
}
