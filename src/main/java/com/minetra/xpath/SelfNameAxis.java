/*
 * Tests the self axis against a qualified name: the context node is the single result when it is
 * an element whose name-base codes for local part and namespace both equal the codes for the
 * wanted name, otherwise the set is empty.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** An element with a particular name */
public class SelfNameAxis extends NameAxis {

	/** Constructor */
	public SelfNameAxis(QName name) {
		super(name);
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		// Codes come from the context node's own name base, so this has to run for each context
		// before the comparison below reads the inherited code fields.
		setCodes(contextNode.getNameBase());

		currentIndex = 0;
		currentNode = contextNode;
		// node type 1: element
		if (currentNode.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) currentNode).getNameBasePostfixCode() == nameBasePostfixCode
				&& ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode) {
			currentIndex++;
			return currentNode;
		}
		currentNode = null;
		return currentNode;
	}

	public DomLocation getNext() {
		currentNode = null;
		return currentNode;
	}

	public int getSize() {
		if (size != -1)
			return size;
		size = 0;
		// getSize derives both codes directly from name through the context node's name base
		// rather than through setCodes, and caches 0 or 1 in size.
		int npfCode = contextNode.getNameBase().get(name.getLocalPart());
		int nnsCode = contextNode.getNameBase().get(name.getNamespaceUri());
		DomLocation cNode = contextNode;
		if (cNode.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) cNode).getNameBasePostfixCode() == npfCode
				&& ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {
			size = 1;
		}
		return size;
	}

	public NodeSet copy() {
		return new SelfNameAxis(name);
	}

}
