/*
 * Request that runs a full-text search on the concurrent index rooted at rootpage and returns the
 * session's FullTextResults. All eight captured values are forwarded in constructor order to
 * requestConcurrentIndexFullTextSearch. They include the raw key-type and fixed-key lists, the
 * TokenSource2 query, the Guava Predicate filter and the count of indexed values.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.fts.TokenSource2;

import java.io.IOException;
import java.util.List;

final class RemoteSession$96 extends RemoteSession.RemoteRequest<FullTextResults>
{
    final RemoteSession session;
    private final long rootpage;
    /**
     * Raw List types, so element types are not checked here.
     */
    private final List keyTypeList;
    private final TokenSource2 query;
    private final List fixedKeys;
    private final int ftiIndex;
    /**
     * A raw Guava Predicate, held by reference and passed on without being applied here.
     */
    private final Predicate filter;
    private final long numberOfIndexedValues;
    private final boolean lockData;

    RemoteSession$96( final RemoteSession session, final long rootpage, final List keyTypeList, final TokenSource2 query, final List fixedKeys, final int ftiIndex, final Predicate filter, final long numberOfIndexedValues, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.keyTypeList = keyTypeList;
        this.query = query;
        this.fixedKeys = fixedKeys;
        this.ftiIndex = ftiIndex;
        this.filter = filter;
        this.numberOfIndexedValues = numberOfIndexedValues;
        this.lockData = lockData;
    }
    
    @Override
    FullTextResults execute() throws IOException
    {
        return session.requestConcurrentIndexFullTextSearch(rootpage, keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData);
    }
}
