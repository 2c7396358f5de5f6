/*
 * Returns the local name of the context node, or of the node that getMin picks from the argument's
 * node set. The result is an empty string when there is no node, no expanded name or no local
 * name.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class LocalName extends XPathEvaluator {

	private XPathEvaluator expr;

	public LocalName(XPathEvaluator expression) {
		expr = expression;
	}

	public XPathResult go() {
		DomLocation node;
		// With no argument, the context node itself is used.
		if (expr == null) {
			node = contextNode;
		} else {
			expr.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet,absoluteRoot);
			XPathResult result = expr.go();
			NodeSet nodeSet = result.getNodeSetValue();
			node = nodeSet.getMin();
		}
		if (node == null) {
			return new XPathStringResult("");
		} else {
			if (node.getExpandedNodeName() == null) {
				return new XPathStringResult("");
			}

			if (node.getLocalName() == null) {
				return new XPathStringResult("");
			}
			
			return new XPathStringResult(node.getLocalName());
		}
		
	}
}
