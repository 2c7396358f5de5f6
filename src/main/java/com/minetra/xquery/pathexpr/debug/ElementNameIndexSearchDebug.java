/*
 * Holds the result of checking one element name against an element name index. toElement renders
 * it as one elementnameindexsearch element carrying the name, whether the index applied, and the
 * index name only when it did.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.ElementNameIndex;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ElementNameIndexSearchDebug {
	private final QName elementName;
	private final boolean applies;
	private final ElementNameIndex nameIndex;

	ElementNameIndexSearchDebug(final QName elementName, final boolean applies,
			final ElementNameIndex nameIndex) {
		this.elementName = elementName;
		this.applies = applies;
		this.nameIndex = nameIndex;
	}

	Element toElement(final Document document) {
		Element topElement = document.createElement("elementnameindexsearch");
		topElement.setAttribute("elementname", elementName.toString());
		topElement.setAttribute("applicable", Boolean.toString(applies));
		// nameIndex is read only when applies is true, so a search that did not apply may carry a
		// null index.
		if (applies)
			topElement.setAttribute("indexname", nameIndex.getName());
		return topElement;
	}
}
