package com.minetra.xpath;

/**
 * Expression that always evaluates to false.
 */
public class ConstantFalse extends XPathExpressionBase {

	@Override
	public XPathObject evaluate() {
		// Builds a new result on every call; nothing is kept between evaluations.
		return new BooleanResult( false);
	}
}
