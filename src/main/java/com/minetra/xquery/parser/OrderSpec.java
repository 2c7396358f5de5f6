/*
 * Holds one ordering key in final fields: path steps, a direction flag, the orderGreatest flag and
 * a collator string.
 */
package com.minetra.xquery.parser;

import java.util.List;

class OrderSpec {

	final List<PathStep2> steps;

	final boolean ascending;

	final boolean orderGreatest;

	final String collator;

	public OrderSpec(List<PathStep2> steps, boolean ascending, boolean orderGreatest, String collator) {
		this.steps = steps;
		this.ascending = ascending;
		this.orderGreatest = orderGreatest;
		this.collator = collator;
	}

	/**
	 * True only for null steps, which emptyOrderBy builds; an empty list still counts as having
	 * steps.
	 */
	boolean hasNoSteps() {
		return steps == null;
	}

	static OrderSpec emptyOrderBy(boolean ascending) {
		return new OrderSpec(null, ascending, false, null);
	}

	public static OrderSpec of(List<PathStep2> steps, boolean ascending, boolean orderGreatest, String collator) {
		return new OrderSpec(steps, ascending, orderGreatest, collator);
	}
}
