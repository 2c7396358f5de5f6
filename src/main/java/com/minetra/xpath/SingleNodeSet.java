/*
 * Wraps one fixed location as a node set: getFirst returns it at index 1, getNext always returns
 * null, getSize always reports 1, and copy shares the same location.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class SingleNodeSet extends NodeSet {

	private DomLocation mNode;

	public SingleNodeSet(DomLocation n) {
		this.mNode = n;
	}

	public DomLocation getMin() {
		return mNode;
	}

	public DomLocation getFirst() {

		currentNode = mNode;
		currentIndex = 1;
		return currentNode;
	}

	public DomLocation getNext() {
		return null;
	}

	public int getSize() {
		return 1;
	}

	public NodeSet copy() {
		return new SingleNodeSet(mNode);
	}

}
