/*
 * A following-sibling step that keeps only element siblings whose name codes equal those taken
 * from its QName; copy rebuilds it from the QName.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following-sibling axis with a name test: the elements of that name.
 */
public class FollowingSiblingNameAxis extends FollowingSiblingStepAxis {

	public FollowingSiblingNameAxis(QName name) {
		super(name);
	}

	boolean matches(DomLocation node) {
		return nameMatches(node);
	}

	public NodeSet copy() {
		return new FollowingSiblingNameAxis(name);
	}
}
