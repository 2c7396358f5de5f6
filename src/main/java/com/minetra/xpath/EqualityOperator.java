/*
 * Combines two operand values into a boolean built from the left operand's notEqualTo test against
 * the right.
 */
package com.minetra.xpath;

public class EqualityOperator extends BinaryOperator {
    @Override
    public XPathObject evaluate(XPathObject l, XPathObject r) {
        return new BooleanResult(l.notEqualTo(r));
    }
}
