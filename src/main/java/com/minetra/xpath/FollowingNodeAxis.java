/*
 * A following-axis step whose matches accepts every node the walk reaches; the null QName means
 * setCodes is never called.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following axis with node(): every node.
 */
public class FollowingNodeAxis extends FollowingStepAxis {

	public FollowingNodeAxis() {
		super((QName) null);
	}

	boolean matches(DomLocation node) {
		return true;
	}

	public NodeSet copy() {
		return new FollowingNodeAxis();
	}
}
