/*
 * Implements self::node(): the context node is returned as the single member unless its node type
 * is 301 or 302, in which case the set is empty.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/** The self::node() axis; locations of type 301 and 302 do not match */
public class SelfNodeAxis extends NodeSet {

	/** Constructor */
	public SelfNodeAxis() {
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		currentNode = contextNode;
		if (currentNode.getNodeType() == 301
				|| currentNode.getNodeType() == 302) {
			currentNode = null;
			return currentNode;
		}
		currentIndex++;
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
		// Applies the same test as getFirst, so size is 1 or 0 and is cached after the first call.
		if (!(cNode.getNodeType() == 301 || cNode.getNodeType() == 302))
			size = 1;
		return size;
	}

	public NodeSet copy() {
		return new SelfNodeAxis();
	}

}
