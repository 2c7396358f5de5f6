/*
 * Base for boolean-valued expressions: evaluate computes nothing itself but returns a
 * BooleanIterator whose getBooleanValue calls the subclass's effectiveBoolean with the same
 * context, and the static type is always exactly one boolean.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

public abstract class BooleanExpr extends XQueryExpr {
	public BooleanExpr(final ExprInfo info) {
		super(info);
	}

	@Override
	protected abstract boolean effectiveBoolean(QueryContext2 context);

	@Override
	public final ResultSequence evaluate(final QueryContext2 context, final boolean ordered) {
		return new BooleanIterator(exprInfo, context) {
			@Override
			public boolean getBooleanValue() {
				return BooleanExpr.this.effectiveBoolean(context);
			}
		};
	}

	@Override
	public final SequenceType getSequenceType() {
		return SequenceType.BOOLEAN_ONE;
	}
}
