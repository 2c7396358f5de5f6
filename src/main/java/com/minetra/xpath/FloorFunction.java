package com.minetra.xpath;

/**
 * The floor() function: the largest integer not greater than the argument.
 */
public class FloorFunction extends XPathExpressionBase {
	
	private XPathExpressionBase argument;

	public FloorFunction(XPathExpressionBase argument) {
		super();

		this.argument = argument;
	}

	@Override
	public XPathObject evaluate() {
		argument.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathObject result = argument.evaluate();
		// The argument is converted to a number first: floor(2.7) is 2 and floor(-2.3) is -3.
		return new NumberValue(Math.floor(result.getNumberValue()));
	}
}
