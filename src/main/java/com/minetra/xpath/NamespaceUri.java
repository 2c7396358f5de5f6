/*
 * Returns the namespace URI of the context node, or of the smallest node in the argument's node
 * set, as a string; it is empty when there is no node, no expanded name or no URI.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class NamespaceUri extends XPathEvaluator
{
	private XPathEvaluator expr;
	/** init optional argument
	*/
	public NamespaceUri(XPathEvaluator expr)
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
		
		// A node without an expanded name gives an empty string even if it reports a namespace
		// URI.
		if (n.getExpandedNodeName() == null)
			return new XPathStringResult("");
		
		if (n.getNamespaceURI() == null)
			return new XPathStringResult("");
		
		return new XPathStringResult(n.getNamespaceURI());	
	}	
}
