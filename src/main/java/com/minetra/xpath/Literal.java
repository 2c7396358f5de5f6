package com.minetra.xpath;

/** 
 * XPath item for a literal.
 */
public class Literal extends XPathEvaluator {

	private final String value;

	/**
	 * Takes the quoted token, so 'abc' gives abc, and a token of two or fewer characters gives an
	 * empty string.
	 */
	public Literal(String constant) {
		// strip the surrounding quotes
		if (constant.length() <= 2) {
			value = "";
		} else {
			value = constant.substring(1, constant.length() - 1);
		}
	}

   	public XPathResult go() {
		return new XPathStringResult(value);
	}
}
