/*
 * Tests whether the context node's language, taken from an xml:lang attribute, matches the
 * argument string, comparing without regard to case.
 */
package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;

public class Lang extends XPathEvaluator {
	private XPathEvaluator expr;

	public Lang(XPathEvaluator expression) {
		expr = expression;
	}

	public XPathResult go() {
		DomLocation node = contextNode;
		expr.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet,absoluteRoot);
		XPathResult result = expr.go();
		String string = result.getStringValue();
		// An empty argument never matches, whatever xml:lang says.
		if (string.length() == 0) {
			return new XPathBooleanResult(false);
		}
		while (node != null) {
			NamedNodeMap atts = node.getAttributes();
			if (atts != null) {
				for (int i = 0; i < atts.getLength(); i++) {
					DomAttr att = (DomAttr) atts.item(i);
					if (att.getName().equals("xml:lang")) {
						String value = att.getValue();
						if (string.compareToIgnoreCase(value) == 0) {
							return new XPathBooleanResult(true);
						} else if (value.length() > string.length()) {
							int index = value.indexOf('-');
							if (index > 0) {
								String prefix = value.substring(0, index);
								if (string.compareToIgnoreCase(prefix) == 0) {
									return new XPathBooleanResult(true);
								}
							}
						}
						// Any xml:lang that does not match ends the search with false, without
						// checking further ancestors.
						return new XPathBooleanResult(false);
					}
				}
			}
			// Checks ancestors up to absoluteRoot; the nearest one declaring xml:lang decides.
			node = node.oneUp(absoluteRoot);			
		}
		return new XPathBooleanResult(false);
	}
}
