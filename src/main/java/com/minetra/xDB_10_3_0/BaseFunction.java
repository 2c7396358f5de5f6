package com.minetra.xDB_10_3_0;

/**
 * Base class for built-in functions without side effects.
 */
public abstract class BaseFunction implements BuiltinFunction {

	/**
	 * Final, so subclasses cannot declare side effects; a function with side effects cannot extend
	 * this class.
	 */
	@Override
	public final boolean hasSideEffects() {
		return false;
	}
}
