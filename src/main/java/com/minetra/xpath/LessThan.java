package com.minetra.xpath;

/** 
 * XPath item for the LessThan operator.
 */

public class LessThan extends XPathOperator {

	/**
	 * XPathResult decides how mixed operand types compare, and the outcome is always a boolean
	 * result.
	 */
	public XPathResult go(XPathResult left, XPathResult right) {
		return new XPathBooleanResult(left.isLessThan(right));
	}
}
