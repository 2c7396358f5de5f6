/*
 * Returns the context node set's size as a number, as XPath last().
 */
package com.minetra.xpath;

public class LastFunction extends XPathExpressionBase{

	@Override
	public XPathObject evaluate(){
		return new NumberValue(contextNodeSet.getSize());
	}
    
}
