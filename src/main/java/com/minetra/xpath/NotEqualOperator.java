/*
 * Compares two operand results with notEqualTo and wraps the outcome in a BooleanResult.
 */
package com.minetra.xpath;

public class NotEqualOperator extends BinaryOperator {
	@Override
	public XPathObject evaluate(XPathObject left, XPathObject right) {
		return new BooleanResult(left.notEqualTo(right));
	}
}
