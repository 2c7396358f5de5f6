/*
 * Expression-node base that reports no side effects; subclasses may still override hasSideEffects.
 */
package com.minetra.xquery.functions;

public abstract class AbstractNonUpdatingFunctionBase
    extends XQueryNode
{
    @Override
	public boolean hasSideEffects()
    {
        return false;
    }
}
