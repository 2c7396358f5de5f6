/*
 * Iterator over query result values that also gives an estimated result count.
 */
package com.minetra.core.index.fts;

import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.Iterator;

public interface QueryResultIterator extends Iterator<XQueryValue> {
    int getQueryResultSizeEstimation();
}
