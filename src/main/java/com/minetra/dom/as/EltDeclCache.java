/*
 * Carries the compiled form of one element declaration: its name, a production-type code, the set
 * of names used for mixed content and the automaton that matches child sequences; every field is
 * final.
 */
package com.minetra.dom.as;

import java.util.Set;

public final class EltDeclCache {
	private final String elementName;
	private final int prodType;
	private final Set<String> names;
	private final Regex regexp;

	EltDeclCache(String elementName,
					int prodType,
					Set<String> names,
					Regex regexp) {
		this.elementName = elementName;
		this.prodType = prodType;
		this.names = names;
		this.regexp = regexp;
	}
	
	String getElementName() {
		return elementName;
	}

	int getProdType() {
		return prodType;
	}

	Set<String> getNames() {
		return names;
	}

	Regex getRegexp() {
		return regexp;
	}
}
