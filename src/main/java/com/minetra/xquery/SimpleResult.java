/*
 * Turns a single value supplied by subclasses into a one-shot result: getNext returns getValue()
 * on the first call and null afterwards.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Convenience result that returns the single value of getValue() once.
 */
public abstract class SimpleResult extends XQueryResult {
	private boolean used;
	
	public SimpleResult(ExprInfo info, XQueryContext context) {
		super(info, context);
	}
	
	@Override
	public final XQueryValueIf getNext() {
		if (used) {
			return null;
		}
		used = true;
		return getValue();
	}
	
	@Override
	public abstract XQueryValueIf getValue();
	
	/**
	 * Calls getValue() again, whether or not getNext has already been used.
	 */
	@Override
	public long getCount() {
		return getValue() == null ? 0 : 1;
	}

	@Override
	public int getProperties() {
		return 15;
	}
}
