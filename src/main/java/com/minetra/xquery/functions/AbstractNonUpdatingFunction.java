/*
 * Function base whose isSideEffecting is final and always returns false.
 */
package com.minetra.xquery.functions;

public abstract class AbstractNonUpdatingFunction
    implements Function
{
    @Override
    public final boolean isSideEffecting()
    {
        return false;
    }
}
