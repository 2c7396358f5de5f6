/*
 * A following-sibling step whose matches accepts every later sibling; the null QName means
 * setCodes is never called before matching.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following-sibling axis with node(): every node.
 */
public class FollowingSiblingNodeAxis extends FollowingSiblingStepAxis {

	public FollowingSiblingNodeAxis() {
		super((QName) null);
	}

	boolean matches(DomLocation node) {
		return true;
	}

	public NodeSet copy() {
		return new FollowingSiblingNodeAxis();
	}
}
