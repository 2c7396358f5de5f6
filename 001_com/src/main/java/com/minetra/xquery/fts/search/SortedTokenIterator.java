package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.IndexScanner;
import com.minetra.core.index.PositionalIterator;
import com.minetra.core.index.TermWithPosition;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates the tokens of the given terms in ascending string order, opening a positional index for
 * the current token on demand.
 */
public class SortedTokenIterator implements PositionalIterator {
    private IndexIteratorFactory index;
    private List<String> tokens;
    private final Iterator<String> tokenIterator;

    private String currentToken;

    public SortedTokenIterator(IndexIteratorFactory index, List<TermWithPosition> termList) {
        this.index = index;
        tokens = Lists.newArrayList();
        Iterator<TermWithPosition> iterator = termList.iterator();
        while (iterator.hasNext()) {
            tokens.add(iterator.next().getToken());
        }
        // Sorting makes the iteration order independent of the order of termList; duplicate tokens
        // are kept and returned once each.
        Collections.sort(tokens);
        tokenIterator = tokens.iterator();
    }

    @Override
    public IndexScanner currentNode() {
        // Meaningful only after next(); before the first call currentToken is still null.
        return index.openPositionalIndex(currentToken);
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
