/*
 * Implements self::*: the context node is the only result when it is an element, otherwise the set
 * is empty; getNext always ends the sequence.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;

/** An '*' representing *any* element axis */
public class SelfWildCardAxis extends NodeSet {

	/** Constructor */
	public SelfWildCardAxis() {
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		currentNode = contextNode;
		// node type 1: element
		if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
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

		DomLocation cNode;

		size = 0;

		cNode = contextNode;

		// Mirrors the element test of getFirst; the 0 or 1 is cached in size.
		if (cNode.getNodeType() == Node.ELEMENT_NODE) {
			size = 1;
		}

		return size;
	}

	public NodeSet copy() {
		return new SelfWildCardAxis();
	}

}
