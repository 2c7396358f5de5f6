package com.minetra.xDB_10_3_0;

/**
 * Base class for functions without side effects.
 *
 */
public abstract class AbstractSimpleFunction extends XQueryFunction {
	/**
	 * Not final, so a subclass may still report side effects.
	 */
	@Override
	public boolean hasSideEffects() {
		return false;
	}
}
