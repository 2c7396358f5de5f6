/*
 * Compares two operand results with equalTo and wraps the outcome in a BooleanResult.
 */
package com.minetra.xpath;

public class EqualOperator extends BinaryOperator {
	@Override
	public XPathObject evaluate(XPathObject left, XPathObject right) {
		return new BooleanResult(left.equalTo(right));
	}
}
