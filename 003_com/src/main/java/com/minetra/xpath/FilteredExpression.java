package com.minetra.xpath;

/**
 * Expression that filters the node set of a path expression with a predicate.
 */

public class FilteredExpression extends Expression {
	
	private Expression pathExpr;
	/**
	 * Kept across evaluations; each evaluation's FilteredNodeSet resets its context per filtered
	 * node.
	 */
	private NodeSetIterator predicate;
	
	public FilteredExpression( Expression pathExpr, NodeSetIterator predicate) {
		this.pathExpr = pathExpr;
		this.predicate = predicate;
	}
	
	@Override
	public ExpressionResult evaluate(){
		
		pathExpr.setContext( evalContext, contextNode, contextPosition, contextNodeSet, contextRoot);
		ExpressionResult result = pathExpr.evaluate();
		NodeSetIterator nodeSet = result.toNodeSet();
		// The predicate is applied only as the filtered set is iterated, not here.
		FilteredNodeSet filteredNodeSet = new FilteredNodeSet( nodeSet, predicate);
		filteredNodeSet.setContext( evalContext, contextNode, contextPosition, contextNodeSet, contextRoot);
		return new NodeSetResult( filteredNodeSet);
	}
}
