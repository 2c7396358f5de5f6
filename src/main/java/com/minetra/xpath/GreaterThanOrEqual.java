package com.minetra.xpath;

/** 
 * XPath item for the GreaterThanOrEqual operator.
 */

public class GreaterThanOrEqual extends XPathOperator {

	/**
	 * XPathResult decides how mixed operand types compare, and the outcome is always a boolean
	 * result.
	 */
	public XPathResult go(XPathResult left, XPathResult right) {
		return new XPathBooleanResult(left.isGreaterThanOrEqual(right));
	}
}
