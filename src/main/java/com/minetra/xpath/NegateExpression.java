/*
 * Evaluates its operand in the same context and returns the negated number value.
 */
package com.minetra.xpath;

/** 
 * Expression to negate an expression
 */

public class NegateExpression extends XPathExpressionBase {
	private XPathExpressionBase argument;

	public NegateExpression(XPathExpressionBase operand) {
		argument = operand;
	}

	@Override
	public XPathObject evaluate() {
		argument.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathObject result = argument.evaluate();
		// Multiplying by -1.0 leaves NaN as NaN and turns 0 into -0.0.
		return new NumberValue(-1.0 * result.getNumberValue());
	}

}
