/*
 * Base for path steps; isPredicate separates predicate steps from the rest.
 */
package com.minetra.xquery.parser;

abstract class PathStep2 extends AstNode {
	PathStep2(XQToken payload, Settings.OptionNode settings) {
		super(payload, settings);
	}

	abstract boolean isPredicate();
}
