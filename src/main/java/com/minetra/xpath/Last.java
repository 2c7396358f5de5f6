package com.minetra.xpath;

/** 
 * XPath item for the last() operator.
 */

public class Last extends XPathEvaluator {

	public XPathResult go() {
		// last() is the size of the context node set, and no argument is evaluated.
		return new XPathNumberResult(contextNodeSet.getSize());
	}
}
