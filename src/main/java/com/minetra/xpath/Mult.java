/*
 * Multiplies two operand results, wrapping the product as a number result.
 */
package com.minetra.xpath;

public class Mult extends XPathOperator
{
	public XPathResult go(XPathResult a, XPathResult b)
	{
		return new XPathNumberResult(a.mult(b));
	}	
}
