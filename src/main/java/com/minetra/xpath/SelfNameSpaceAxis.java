/*
 * Tests the self axis for an element in a given namespace: the context node is the only result
 * when it is an element whose namespace code equals the code of the wanted namespace URI; the
 * local name is not compared.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** An element with a particular name space uri */
public class SelfNameSpaceAxis extends NameAxis {

	/** Constructor */
	public SelfNameSpaceAxis(QName name) {
		super(name);
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		setCodes(contextNode.getNameBase());

		currentIndex = 0;
		currentNode = contextNode;
		// node type 1: element
		if (currentNode.getNodeType() == Node.ELEMENT_NODE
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
		// Resolves the namespace code from the context node's name base and caches the resulting 0
		// or 1 in size.
		int nnsCode = contextNode.getNameBase().get(name.getNamespaceUri());
		DomLocation cNode = contextNode;
		if (cNode.getNodeType() == Node.ELEMENT_NODE
				&& ((DomElement) cNode).getNameBaseNamespaceURICode() == nnsCode) {
			size = 1;
		}
		return size;
	}

	public NodeSet copy() {
		return new SelfNameSpaceAxis(name);
	}

}
