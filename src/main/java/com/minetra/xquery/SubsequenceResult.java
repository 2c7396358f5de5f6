/*
 * Caps a wrapped result at length values by counting down on each getNext. Once the count reaches
 * zero, null is returned without reading further from the wrapped result.
 */
package com.minetra.xquery;

import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the first `length` values of the result.
 */
public final class SubsequenceResult extends XQueryResult {
	private final XQueryResult result;
	private long length;

	public SubsequenceResult(XQueryResult result, long length) {
		super(result.getInfo(), result.context);
		this.result = result;
		this.length = length;
	}

	/**
	 * Fetch the next value.
	 */
	@Override
	public XQueryValueIf getNext() {
		// A length of zero or less yields no values.
		if (length > 0) {
			length--;
			return result.getNext();				
		} else {
			return null;
		}
	}

	@Override
	public int getProperties() {
		return result.getProperties();
	}
	
}
