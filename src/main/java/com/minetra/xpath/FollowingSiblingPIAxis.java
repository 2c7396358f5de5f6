/*
 * A following-sibling step that keeps processing-instruction siblings whose target equals the
 * stripped mString; copy passes mString unchanged to a new instance.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following-sibling axis with a processing-instruction('target') test.
 */
public class FollowingSiblingPIAxis extends FollowingSiblingStepAxis {

	public FollowingSiblingPIAxis(String target) {
		super(target);
	}

	boolean matches(DomLocation node) {
		return targetMatches(node);
	}

	public NodeSet copy() {
		return new FollowingSiblingPIAxis(mString);
	}
}
