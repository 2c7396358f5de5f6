/*
 * Yields exactly one location, the absoluteRoot from the context, at index 1; getNext always ends
 * the sequence and getSize is fixed at 1.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/** The root node */
public class Root extends NodeSet {

	/** Constructor */
	public Root() {
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		currentNode = absoluteRoot;
		currentIndex = 1;
		return currentNode;
	}

	public DomLocation getNext() {
		return null;
	}

	public int getSize() {
		size = 1;
		return size;
	}

	public NodeSet copy() {
		return new Root();
	}

}
