/*
 * Delegates the remainder to a.mod(b) and wraps its value in a new XPathNumberResult for the mod
 * operator.
 */
package com.minetra.xpath;

/**
 * The remainder of a divided by b (XPath mod, sign of a); the result is always a number result.
 */
public class Mod extends XPathOperator
{
	public XPathResult go(XPathResult a, XPathResult b)
	{
		return new XPathNumberResult(a.mod(b));
	}	
}
