/*
 * Single-item result sequence holding one fixed value. The static factory returns an EmptyResult
 * for a null value, so a ConstantResult always holds a non-null value and reports a count and size
 * estimate of one.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public final class ConstantResult extends OnceIterator
{
    private XQueryValue constantValue;

    /**
     * Callers go through this factory rather than the private constructor so that null maps to an
     * empty sequence instead of failing the assertion.
     */
    public static ResultSequence create(ExprInfo info, QueryContext2 context, XQueryValue v)
    {
        if (v == null)
        {
            return new EmptyResult(info, context);
        }
        else
        {
            return new ConstantResult(info, context, v);
        }
    }

    private ConstantResult(ExprInfo info, QueryContext2 context, XQueryValue v)
    {
        super(info, context);
        assert v != null;
        constantValue = v;
    }

    @Override
    public XQueryValue getSingleItem()
    {
        return constantValue;
    }

    @Override
    public long getCount()
    {
        return 1;
    }

    @Override
    public String toString()
    {
        return "ConstantResult [" + constantValue.toString() + "]";
    }

    @Override
    public int getQueryResultSizeEstimation()
    {
        return 1;
    }
}
