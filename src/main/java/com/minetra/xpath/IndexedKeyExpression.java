/*
 * Builds an index lookup from two sub-expressions: the left one's string value names the index and
 * the right one's gives the key, so left "titles" and right "Dune" look up key Dune in index
 * titles. Both sub-expressions are evaluated in this expression's context, and the resulting set
 * receives the same context.
 */
package com.minetra.xpath;

public class IndexedKeyExpression extends XPathExpressionBase {

	XPathExpressionBase leftOperand, rightOperand;

	public IndexedKeyExpression(XPathExpressionBase left, XPathExpressionBase right) {
		leftOperand = left;
		rightOperand = right;
	}

	@Override
	public XPathObject evaluate() {
		leftOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		rightOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathObject leftResult = leftOperand.evaluate();
		XPathObject rightResult = rightOperand.evaluate();
		String leftString = leftResult.getStringValue();
		String rightString = rightResult.getStringValue();
		NodeSet nodeset = new IndexLookupAxis(leftString, rightString);
		nodeset.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		return new NodeSetResult(nodeset);
	}
}
