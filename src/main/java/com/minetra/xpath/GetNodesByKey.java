package com.minetra.xpath;

/**
* getNodesByKey() XPath extension 
*/
public class GetNodesByKey extends XPathEvaluator {

	XPathEvaluator expr1, expr2;
	
	/**
	 * Create a new getNodesByKey() evaluator.
	 * @param expr1 the expression giving the index name
	 * @param expr2 the expression giving the key
	 */
	public GetNodesByKey(XPathEvaluator expr1, XPathEvaluator expr2) {
		this.expr1 = expr1;
		this.expr2 = expr2;
	}
	
	/**
	 * Both arguments are evaluated at this evaluator's own context and reduced to strings. The
	 * node set gets the same context, because the index is looked up from the context node.
	 */
	public XPathResult go() {
		expr1.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet, absoluteRoot);
		expr2.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet, absoluteRoot);
		XPathResult result1 = expr1.go();
		XPathResult result2 = expr2.go();
		String string1 = result1.getStringValue();
		String string2 = result2.getStringValue();
	
		NodeSet nodeset = new IndexKeyNodeSet(string1, string2);
		nodeset.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		return new XPathNodeSetResult(nodeset);
	}
	

}
