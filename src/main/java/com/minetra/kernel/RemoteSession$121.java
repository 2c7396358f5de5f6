/*
 * Packages every argument of an external index query so the session can run it later as a checked
 * call, returning the ClosableIterator the session produces. The constructor stores eleven values
 * unchanged, and executeExternalIndexQuery forwards them in the same order. execute exposes that
 * iterator as an Object to whoever runs the CheckedCall.
 */
package com.minetra.kernel;

import com.minetra.core.index.ClosableIterator;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.List;

class RemoteSession$121 extends RemoteSession.CheckedCall
{
    
    RemoteSession$121(final RemoteSession session, final SegmentBase segment,
        final boolean requiresScore, final boolean orderByScore, final List conditions,
        final List clauses, final List indexPathsValues, final int resultsWindowSize,
        final ExternalOptimizerDebugIf debug, final boolean needParallelism,
        final ExternalIndexDescriptor descriptor, final ComparableRange dateRange)
    {
        // The enclosing session must be passed explicitly because CheckedCall is an inner class of
        // RemoteSession.
        session.super();
        this.session = session;
        this.segment = segment;
        this.requiresScore = requiresScore;
        this.orderByScore = orderByScore;
        this.conditions = conditions;
        this.clauses = clauses;
        this.indexPathsValues = indexPathsValues;
        this.resultsWindowSize = resultsWindowSize;
        this.debug = debug;
        this.needParallelism = needParallelism;
        this.descriptor = descriptor;
        this.dateRange = dateRange;
    }
    
    /**
     * The three List arguments share a type, and so do the adjacent booleans requiresScore and
     * orderByScore, so a swapped argument would still compile. Keep this order matched to
     * requestExecuteExternalIndexQuery.
     */
    ClosableIterator executeExternalIndexQuery()
        throws IOException
    {
        return this.session.requestExecuteExternalIndexQuery(this.segment, this.requiresScore,
            this.orderByScore, this.conditions, this.clauses, this.indexPathsValues,
            this.resultsWindowSize, this.debug, this.needParallelism, this.descriptor,
            this.dateRange);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.executeExternalIndexQuery();
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final boolean requiresScore;
    private final boolean orderByScore;
    private final List conditions;
    private final List clauses;
    private final List indexPathsValues;
    private final int resultsWindowSize;
    private final ExternalOptimizerDebugIf debug;
    private final boolean needParallelism;
    private final ExternalIndexDescriptor descriptor;
    private final ComparableRange dateRange;
}
