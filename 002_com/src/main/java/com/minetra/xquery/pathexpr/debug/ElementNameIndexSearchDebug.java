/*
 * Records one element-name index search as a DOM element holding the searched name, whether the
 * index applies and, when it does, the index name.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraElementNameIndex;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ElementNameIndexSearchDebug {
    private final QName elementName;
    private final boolean applies;
    private final MinetraElementNameIndex nameIndex;

    ElementNameIndexSearchDebug(final QName elementName, final boolean applies, final MinetraElementNameIndex nameIndex) {
        this.elementName = elementName;
        this.applies = applies;
        this.nameIndex = nameIndex;
    }

    Element emitXMLFragment(final Document document) {
        final Element topElement = document.createElement("elementnameindexsearch");
        topElement.setAttribute("elementname", elementName.toString());
        topElement.setAttribute("applicable", Boolean.toString(applies));
        // nameIndex is read only when applies is true, so a non-applicable search never touches
        // it.
        if (applies) topElement.setAttribute("indexname", nameIndex.getName());
        return topElement;
    }
}
