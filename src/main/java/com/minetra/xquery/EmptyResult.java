/*
 * Result sequence with no items: getSingleItem returns null, and both the count and the size
 * estimate are zero.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public final class EmptyResult extends OnceIterator
{
    public EmptyResult(ExprInfo info, QueryContext2 context) {
        super(info, context);
    }

    @Override
    public XQueryValue getSingleItem()
    {
        return null;
    }

    @Override
    public long getCount()
    {
        return 0;
    }

    @Override
    public int getQueryResultSizeEstimation()
    {
        return 0;
    }

}
