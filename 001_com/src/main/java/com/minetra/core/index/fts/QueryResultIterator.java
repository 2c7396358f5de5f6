package com.minetra.core.index.fts;

import com.minetra.xDB_10_3_0.Item;

import java.util.Iterator;

/**
 * An iterator over query results that can also report an estimate of the number of results.
 **/

public interface QueryResultIterator extends Iterator<Item> {

    /**
     * Returns the number of results for this query. Depending on the implementation, this number can be an exact
     * amount or an estimation.
     * 
     * @return The estimated number of results.
     **/
    public int getQueryResultSizeEstimation();
}
