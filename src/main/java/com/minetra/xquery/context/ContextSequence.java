/*
 * Read interface for a value bound in a query context, with positional access, counting and
 * rebinding.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.XQueryValue;

public interface ContextSequence {
	XQueryValue itemAt(int n);
	Iterable<? extends XQueryValue> getIterable();
	long getCount();
	int getValueKind();
	ContextSequence rebind(QueryContext2 targetContext);
}
