/*
 * Abstract base that fixes two properties for all such builtins: they are never updating and never
 * side effecting. Subclasses still supply the rest of BuiltinFunction.
 */
package com.minetra.xquery.functions;

/**
 * A builtin function that receives its arguments as unevaluated expressions
 * and decides itself when, how often and in which order to evaluate them
 * (fn:one-or-more, the set operations, fn:unordered ...).
 */
public abstract class LazyArgsFunction implements BuiltinFunction {

	@Override
	public boolean isUpdating() {
		return false;
	}

	@Override
	public boolean isSideEffecting() {
		return false;
	}
}
