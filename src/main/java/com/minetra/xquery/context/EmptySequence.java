/*
 * A context sequence with no items: every position yields null, the count and value kind are zero,
 * and the iterable is null rather than an empty one.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.XQueryValue;

public class EmptySequence implements ContextSequence {
	@Override
	public XQueryValue itemAt(int n) {
		return null;
	}
 
	@Override
	public Iterable<? extends XQueryValue> getIterable() {
		return null;
	}

	@Override
	public long getCount() {
		return 0;
	}

	@Override
	public int getValueKind() {
		return 0;
	}

        /**
         * no expression is associated with empty sequence
         */
	@Override
	public ContextSequence rebind(QueryContext2 contextForEval) {
		return new EmptySequence();
	}
}
