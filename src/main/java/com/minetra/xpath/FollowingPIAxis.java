/*
 * A following-axis step that keeps processing instructions whose target equals the stripped
 * mString; copy passes mString unchanged to a new instance.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The following axis with a processing-instruction('target') test.
 */
public class FollowingPIAxis extends FollowingStepAxis {

	public FollowingPIAxis(String target) {
		super(target);
	}

	boolean matches(DomLocation node) {
		return targetMatches(node);
	}

	public NodeSet copy() {
		return new FollowingPIAxis(mString);
	}
}
