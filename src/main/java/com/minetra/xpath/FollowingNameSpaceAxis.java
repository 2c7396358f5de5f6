/*
 * A following-axis step that keeps element nodes whose namespace code equals the one taken from
 * its QName, whatever their local name; copy rebuilds it from the QName.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following axis with a prefix:* test: the elements of that namespace.
 */
public class FollowingNameSpaceAxis extends FollowingStepAxis {

	public FollowingNameSpaceAxis(QName name) {
		super(name);
	}

	boolean matches(DomLocation node) {
		return namespaceMatches(node);
	}

	public NodeSet copy() {
		return new FollowingNameSpaceAxis(name);
	}
}
