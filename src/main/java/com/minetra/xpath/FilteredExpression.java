/*
 * Evaluates the path expression in the current context and wraps its node set with the predicate
 * in a FilteredNodeSet carrying the same context. Nodes are produced only when the returned result
 * is iterated, and every call reuses the same predicate instance.
 */
package com.minetra.xpath;

/**
 * Expression that filters the node set of a path expression with a predicate.
 */

public class FilteredExpression extends XPathExpressionBase {
	
	private XPathExpressionBase pathExpr;
	private NodeSet predicate;
	
	public FilteredExpression( XPathExpressionBase pathExpr, NodeSet predicate) {
		this.pathExpr = pathExpr;
		this.predicate = predicate;
	}
	
	@Override
	public XPathObject evaluate(){
		
		pathExpr.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathObject result = pathExpr.evaluate();
		NodeSet nodeSet = result.toNodeSet();
		FilteredNodeSet filteredNodeSet = new FilteredNodeSet( nodeSet, predicate);
		filteredNodeSet.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode);
		return new NodeSetResult( filteredNodeSet);
	}
}
