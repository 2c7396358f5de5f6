/*
 * A following-sibling step that keeps element siblings whose namespace code equals the one from
 * its QName, whatever the local name; copy rebuilds it from the QName.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following-sibling axis with a prefix:* test: the elements of that namespace.
 */
public class FollowingSiblingNameSpaceAxis extends FollowingSiblingStepAxis {

	public FollowingSiblingNameSpaceAxis(QName name) {
		super(name);
	}

	boolean matches(DomLocation node) {
		return namespaceMatches(node);
	}

	public NodeSet copy() {
		return new FollowingSiblingNameSpaceAxis(name);
	}
}
