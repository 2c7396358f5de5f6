package com.minetra.xpath;

/**
 * The String Starts With function. If the first argument string starts
 * with the second argument string, then true is returned, else false is
 * returned. Both arguments are converted to strings. If both are
 * empty, then true is returned.
 */
public class StartsWith extends XPathEvaluator {

	XPathEvaluator expr1, expr2;

	/** Constructor */
	public StartsWith(XPathEvaluator expr1, XPathEvaluator expr2) {
		this.expr1 = expr1;
		this.expr2 = expr2;
	}

	public XPathResult go() {
		XPathResult result1, result2;
		String string1, string2;

		expr1.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		// Both arguments get the same context before either is evaluated.
		expr2.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		result1 = expr1.go();
		result2 = expr2.go();
		string1 = result1.getStringValue();
		string2 = result2.getStringValue();

		// String.startsWith is true for an empty prefix, so an empty second argument always gives
		// true, whatever the first holds.
		if (string1.startsWith(string2))
			return new XPathBooleanResult(true);
		else
			return new XPathBooleanResult(false);
	}

}
