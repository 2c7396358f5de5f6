package com.minetra.xpath;

/**
 * The round function returns the number that is closest to the argument and
 * that is an integer. If there are two such numbers, then the one that is
 * closest to positive infinity is returned.<br>
 * If the argument is NaN, then NaN is returned.<br>
 * If the argument is positive infinity, then positive infinity is returned.<br>
 * If the argument is negative infinity, then negative infinity is returned.
 */
public class Round extends XPathEvaluator {

	private XPathEvaluator expr;

	/** Constructor */
	public Round(XPathEvaluator expression) {
		this.expr = expression;
	}

	public XPathResult go() {
		expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		XPathResult result = expr.go();
		// Math.round returns a long, which has no NaN or infinity (NaN would become 0), so these
		// cases are passed through first. Ties go up: 2.5 gives 3, -2.5 gives -2.
		double d = result.getNumberValue();

		// The round function returns the closest integer to
		// the argument. If two are as close, return the one closest to positive infinity.
		if (Double.isNaN(d))
			return new XPathNumberResult(Double.NaN);
		else if (d == Double.POSITIVE_INFINITY)
			return new XPathNumberResult(Double.POSITIVE_INFINITY);
		else if (d == Double.NEGATIVE_INFINITY)
			return new XPathNumberResult(Double.NEGATIVE_INFINITY);
		else
			return new XPathNumberResult(Math.round(d));
	}

}
