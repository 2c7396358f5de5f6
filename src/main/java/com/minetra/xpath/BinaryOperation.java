package com.minetra.xpath;

/**
 * Binary operator that compares both results for equality.
 */
public class BinaryOperation extends BinaryOperator {

	@Override
	public XPathObject evaluate(XPathObject left, XPathObject right) {
		// Equality is decided by the left result's equalTo, then wrapped as a boolean.
		return new BooleanResult(left.equalTo(right));
	}
}
