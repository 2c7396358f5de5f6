/*
 * Base class for leaf nodes that carry a text string; toString appends that text, and two nodes
 * are equivalent when getType() matches and their texts are equal.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class TextNode extends LeafNode {
	String text;

	TextNode(XQToken token, Settings.OptionNode setting, String text) {
		super(token, setting);
		this.text = text;
	}

	@Override
	public String toString() {
		return super.toString() + " " + text;
	}
	
	@Override
	boolean isEquivalent(AstNode2 other, Map<Variable,Variable> equivalentVars) {
		return getType() == other.getType() && ((TextNode)other).text.equals(this.text);
	}
}
