package com.minetra.xpath;

/** 
 * XPath item for the GreaterThan operator.
 */

public class GreaterThan extends XPathOperator {

	/**
	 * XPathResult decides how mixed operand types compare, and the outcome is always a boolean
	 * result.
	 */
	public XPathResult go(XPathResult left, XPathResult right) {
		return new XPathBooleanResult(left.isGreaterThan(right));
	}

}
