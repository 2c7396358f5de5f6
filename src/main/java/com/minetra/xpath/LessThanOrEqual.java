package com.minetra.xpath;

/** 
 * XPath item for the LessThanOrEqual operator.
 */

public class LessThanOrEqual extends XPathOperator {

	/**
	 * XPathResult decides how mixed operand types compare, and the outcome is always a boolean
	 * result.
	 */
	public XPathResult go(XPathResult left, XPathResult right) {
		return new XPathBooleanResult(left.isLessThanOrEqual(right));
	}
}
