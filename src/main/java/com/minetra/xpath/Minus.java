/*
 * Subtracts the second operand's result from the first, giving a number result.
 */
package com.minetra.xpath;

public class Minus extends XPathOperator
{
	public XPathResult go(XPathResult a, XPathResult b)
	{
		return new XPathNumberResult(a.minus(b));
	}	
}
