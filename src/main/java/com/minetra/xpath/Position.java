/*
 * Yields the context position as a number result.
 */
package com.minetra.xpath;

public class Position extends XPathEvaluator {

	public XPathResult go(){
	  return new XPathNumberResult(contextPosition);
	}
}
