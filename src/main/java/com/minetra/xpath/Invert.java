/*
 * Evaluates its operand in the current context and negates its number value, so an operand of 3
 * gives -3.0.
 */
package com.minetra.xpath;

/** 
 * XPath item for the - operator.
 */

public class Invert extends XPathEvaluator {

	private XPathEvaluator expr;

	public Invert(XPathEvaluator expression) {
		expr = expression;
	}
	public XPathResult go() {
		expr.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet,absoluteRoot);
		XPathResult result = expr.go();
		return new XPathNumberResult(-1.0 * result.getNumberValue());
	}
}
