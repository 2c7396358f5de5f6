package com.minetra.xquery;

import com.minetra.xquery.context.ExprContext;

public abstract class BooleanExpr extends XQueryExpr {
	public BooleanExpr(final ExprInfo info) {
		super(info);
	}

	@Override
	public final ResultSequence evaluate(final ExprContext context, final boolean ordered) {
		// The value is computed lazily, each time getBooleanValue is called on the evaluation, not
		// when evaluate returns.
		return new BooleanEvaluation(info, context) {
			@Override
			public boolean getBooleanValue() {
				return BooleanExpr.this.getEffectiveBooleanValue(exprContext);
			}
		};
	}

	@Override
	public final SequenceType getSequenceType() {
		return SequenceType.BOOLEAN_ONE;
	}
}
