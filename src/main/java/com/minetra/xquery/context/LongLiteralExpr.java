/*
 * Supplies a constant long as an integer value through IntegerValue.create. Rebind returns this
 * same instance because nothing depends on the context.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;

public class LongLiteralExpr extends LazyValueSequence {
	private final long value;

	public LongLiteralExpr(long longValue) {
		this.value = longValue;
    }

	@Override
	protected XQueryValue computeValue() {
		return IntegerValue.create(value);
	}

	@Override
	public ContextSequence rebind(QueryContext2 targetContext) {
		return this;
	}
}
