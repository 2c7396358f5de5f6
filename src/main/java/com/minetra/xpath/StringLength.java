package com.minetra.xpath;

/**
 * The String Length function. If the argument if present, it is evaluated and
 * the node value is returned as a String (not converted to a number) and
 * subsequently the length of this is returned. If the argument is not present,
 * the context node is converted to a String and this is returned. If the result
 * is empty or null than zero is returned.
 */
public class StringLength extends XPathEvaluator {

	private XPathEvaluator expr;

	/** Constructor */
	public StringLength(XPathEvaluator expr) {
		this.expr = expr;
	}

	public XPathResult go() {
		XPathResult result;
		String string;
		// Without an argument, the context node's own string value is measured.
		if (expr == null) {
			// the context node, convert to String
			string = contextNode.getStringValue();
		} else {
			expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
			result = expr.go();
			string = result.getStringValue();
		}
		// A null string counts as 0. length() counts UTF-16 code units, so a character outside the
		// Basic Multilingual Plane counts as 2.
		if (string == null)
			return new XPathNumberResult(0.0);
		else
			return new XPathNumberResult(string.length());

	}

}
