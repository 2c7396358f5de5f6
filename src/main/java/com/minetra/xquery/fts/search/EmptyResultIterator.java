/*
 * Result iterator that never yields anything: hasNext is always false, next and nextOperation
 * throw NoSuchElementException, remove throws IllegalStateException, and the size estimate is 0.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.util.NoSuchElementException;

final class EmptyResultIterator implements QueryResultIterator {


    public boolean hasNext() {
        return false;
    }

    public XQueryValue nextOperation() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }

    public int getQueryResultSizeEstimation() {
        return 0;
    }

    public XQueryValue next() {
        return nextOperation();
    }
}
