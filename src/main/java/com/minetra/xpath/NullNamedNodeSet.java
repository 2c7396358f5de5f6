/*
 * Holds a QName2 but never resolves codes or reads the context node, so it works without
 * setContext; copy rebuilds the same empty test from that name.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * An always-empty name test: every call returns null and the size is 0.
 */
public class NullNamedNodeSet extends NamedNodeTest {

	public NullNamedNodeSet(QName2 name) {
		super(name);
	}
	
	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart() {
		index = 0;
		currentNode = null;
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		currentNode = null;
		return currentNode;
	}

	@Override
	public int getSize() {
		// Set on every call rather than checking the -1 not-yet-computed marker.
		size = 0;
		return size;
	}

	@Override
	public NodeSet copy() {
		return new NullNamedNodeSet(this.expandedName);
	}

}
