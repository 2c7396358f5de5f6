/*
 * A following-axis step that keeps only element nodes whose name codes equal those taken from its
 * QName; copy rebuilds it from that same QName.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following axis with a name test: the elements of that name.
 */
public class FollowingNameAxis extends FollowingStepAxis {

	public FollowingNameAxis(QName name) {
		super(name);
	}

	boolean matches(DomLocation node) {
		return nameMatches(node);
	}

	public NodeSet copy() {
		return new FollowingNameAxis(name);
	}
}
