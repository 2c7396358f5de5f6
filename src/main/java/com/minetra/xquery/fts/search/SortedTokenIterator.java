/*
 * Iterates the tokens of a term list in natural String order; each cursor accessor looks up the
 * token last returned by next in the index factory. next must run before any accessor, since
 * currentToken is null until then.
 */
package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;
import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.TermWithPosition;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.index.ValueIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SortedTokenIterator implements TypedRangeIterator {
    private IndexFactory index;
    private List<String> tokens;
    private final Iterator<String> tokenIterator;

    private String currentToken;

    public SortedTokenIterator(IndexFactory index, List<TermWithPosition> termList) {
        this.index = index;
        tokens = Lists.newArrayList();
        Iterator<TermWithPosition> iterator = termList.iterator();
        while (iterator.hasNext()) {
            tokens.add(iterator.next().getToken());
        }
        // Duplicates are kept, so a repeated token is returned, and can be looked up, once per
        // occurrence.
        Collections.sort(tokens);
        tokenIterator = tokens.iterator();
    }

    @Override
    public CountedIndex getFirstCursor() {
        return index.lookup(currentToken);
    }

    /**
     * The cursor type and offsets are ignored; all six accessors call lookup on the current token
     * again.
     */
    @Override
    public CountedIndex getCursor(int cursorType) {
        return getFirstCursor();
    }

    @Override
    public IndexIterator2 getIndexValues() {
        return getFirstCursor();
    }

    @Override
    public IndexIterator2 getIndexValues(int offsetFromCurrent) {
        return getFirstCursor();
    }

    @Override
    public ValueIterator getValues() {
        return getFirstCursor();
    }

    @Override
    public ValueIterator getValues(int offset) {
        return getFirstCursor();
    }


    @Override
    public boolean hasNext() {
        return tokenIterator.hasNext();
    }

    @Override
    public Object next() {
        currentToken = tokenIterator.next();
        return currentToken;
    }
}
