/*
 * A node set that never returns a node and always reports size 0; copy returns this same instance.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

public class EmptyAxis extends NodeSet {
	public EmptyAxis() {
	}

	@Override
	public DomLocation firstNode() {
		return null;
	}

	@Override
	public DomLocation restart() {
		return null;
	}

	@Override
	public DomLocation nextNode() {
		return null;
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public NodeSet copy() {
		return this;
	}
}
