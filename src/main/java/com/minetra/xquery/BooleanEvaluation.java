/*
 * Adapts subclasses that compute a primitive boolean to the item-based API: getBooleanItem wraps
 * whatever getBooleanValue returns in an XsBoolean item.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.XsBoolean;
import com.minetra.xquery.context.ExprContext;

public abstract class BooleanEvaluation extends ContextualExpr {
	public BooleanEvaluation(final ExprInfo info, final ExprContext context) {
		super(info, context);
	}

	@Override
	public abstract boolean getBooleanValue();

	@Override
	public final ItemValue getBooleanItem() {
		return XsBoolean.of(getBooleanValue());
	}
}
