/*
 * Returns the expanded node name of the context node, or, when an argument expression is given, of
 * the smallest node in the set it yields; a missing node or missing name gives an empty string.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class Name extends XPathEvaluator
{
	private XPathEvaluator expr;
	/** init optional argument
	*/
	public Name(XPathEvaluator expr)
	{
		this.expr = expr;
	}
	
	public XPathResult go()
	{
		DomLocation n;
		
		if (expr == null)
			n = contextNode;
		else 
		{
			expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
			XPathResult result = expr.go();
			NodeSet nodeSet = result.getNodeSetValue();
			n = nodeSet.getMin();
		}
		
		if (n == null)
			return new XPathStringResult("");
		
		if (n.getExpandedNodeName() == null)
			return new XPathStringResult("");
		
		return new XPathStringResult(n.getExpandedNodeName());	
	}		
}
