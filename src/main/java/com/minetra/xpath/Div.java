/*
 * Delegates the division to a.div(b) and wraps the value it returns in a new XPathNumberResult.
 */
package com.minetra.xpath;

/**
 * Divides a by b (XPath div, floating-point division); the result is always a number result.
 */
public class Div extends XPathOperator
{
	public XPathResult go(XPathResult a, XPathResult b)
	{
		return new XPathNumberResult(a.div(b));
	}	
}
