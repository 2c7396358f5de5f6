/*
 * Returns the first operand divided by the second, as a number.
 */
package com.minetra.xpath;

public class BooleanCombineOperation extends BinaryOperator {

	@Override
	public XPathObject evaluate(XPathObject expr1, XPathObject expr2) {
		return new NumberValue(expr1.divide(expr2));
	}
}
