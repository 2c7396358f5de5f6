/*
 * Carries a full-text query against an external index to the session and returns its
 * FullTextResults. The constructor stores the segment, the scoring and parallelism flags, three
 * untyped lists, a result window size, a debug hook and the index context. execute passes all nine
 * to the session in that same order.
 */
package com.minetra.kernel;

import com.minetra.core.index.FullTextResults;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.xDB_10_3_0.IndexContext;

import java.io.IOException;
import java.util.List;

final class ExternalIndexQueryRequest extends RemoteSession.RemoteRequest<FullTextResults> {

    final RemoteSession session;

    private final SegmentBase segment;

    private final boolean needScore;

    /**
     * conditions, clauses and indexPathsValues are raw Lists, so their element types get no
     * compile-time check.
     */
    private final List conditions;

    private final List clauses;

    private final List indexPathsValues;

    /**
     * resultsWindowSize is forwarded as given, with no range check here.
     */
    private final int resultsWindowSize;

    private final ExternalOptimizerDebugIf debug;

    private final boolean needParallelism;

    private final IndexContext liCtx;

    ExternalIndexQueryRequest(RemoteSession session, SegmentBase segment, boolean needScore, List conditions, List clauses, List indexPathsValues, int resultsWindowSize,
                              ExternalOptimizerDebugIf debug, boolean needParallelism, IndexContext liCtx) {
        session.super();
        this.session = session;
        this.segment = segment;
        this.needScore = needScore;
        this.conditions = conditions;
        this.clauses = clauses;
        this.indexPathsValues = indexPathsValues;
        this.resultsWindowSize = resultsWindowSize;
        this.debug = debug;
        this.needParallelism = needParallelism;
        this.liCtx = liCtx;
    }

    @Override
    FullTextResults execute() throws IOException {
        return session.requestExecuteExternalIndexQuery(segment, needScore, conditions, clauses, indexPathsValues, resultsWindowSize, debug, needParallelism, liCtx);
    }

}
