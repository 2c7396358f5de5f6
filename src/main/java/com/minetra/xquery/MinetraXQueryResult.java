/*
 * Turns XQuery output into an iterator of values that can also produce a query plan for the run's
 * context. On close it shuts every parallel execution result recorded in the static context and
 * then clears that record. QueryResult pulls values lazily from an XQueryResult with a one-value
 * look-ahead, and it closes itself once the source returns null. CachedQueryResult just delegates
 * to a ready iterator and has no size estimates. The public create(XQueryResult) builds a result
 * with no query or context, so its close does nothing.
 */
package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.ParallelMultiLibraryChildResult;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class MinetraXQueryResult extends AbstractIterableIterator<MinetraXQueryValueIf> implements MinetraXQueryResultIf {

    private final XQueryQuery query;

    private final XQueryContext context;

    MinetraXQueryResult(XQueryQuery query, XQueryContext context) {
        this.query = query;
        this.context = context;
    }

    public final MinetraDocumentIf getQueryPlan() {
        DomDocument queryPlan = context.getSession().createTemporaryDocument();
        // Unlike the prepared query's plan, this one is built with the runtime context of the run
        // that produced the result.
        query.getQueryPlan(context, queryPlan);
        return queryPlan;
    }
    
    public final Document getQueryPlan(DOMImplementation target) {
        Document queryPlan = target.createDocument(null, null, null);
        query.getQueryPlan(context, queryPlan);
        return queryPlan;
    }

    public static IterableIterator<MinetraXQueryValueIf> create(XQueryResult result) {
        // Query and context are both null here, so close skips the cleanup of parallel results.
        return create(null, null, result);
    }

    static MinetraXQueryResult create(XQueryQuery query, XQueryContext context, XQueryResult result) {
        return new QueryResult(query, context, result);
    }

    static MinetraXQueryResult create(XQueryQuery query, XQueryContext context, Iterator<XQueryValueIf> result) {
        return new CachedQueryResult(query, context, result);
    }

    abstract public int getQueryResultSizeEstimation();

    abstract public int getSubResultsInQueue();

    @Override
    public void close() {
        // Each registered parallel result is closed first, and only then is the record cleared, so
        // nothing is dropped before it has been closed.
        if (context != null) {
            Set<ParallelMultiLibraryChildResult> parallelExecutionResults = context.getStaticContext().getParallelExecutionResults();
            for (ParallelMultiLibraryChildResult result : parallelExecutionResults) {
                result.close();
            }
            context.getStaticContext().clearParallelJobExecutions();
        }
    }

    private static final class QueryResult extends MinetraXQueryResult {

        private final XQueryResult result;

        /**
         * Once set, the source is never read again, so calls made after the end do not touch it.
         */
        private boolean atEnd;

        /**
         * Holds a value fetched ahead of time; null means nothing is waiting. Because null also
         * marks the end, a null from the source always ends the iteration.
         */
        private XQueryValueIf value;

        public QueryResult(XQueryQuery query, XQueryContext context, XQueryResult result) {
            super(query, context);
            this.result = result;
        }

        private XQueryValueIf getNext() {
            if (atEnd) {
                return null;
            }
            XQueryValueIf v = result.getNext();
            // Closing at exhaustion frees the parallel resources even if the caller never calls
            // close. An explicit close afterwards runs the cleanup again over a set that has
            // already been cleared.
            if (v == null) {
                atEnd = true;
                close();
            }
            return v;
        }

        @Override
        public boolean hasNext() {
            // Calling hasNext again without next does not advance, because the slot is only
            // refilled once it is empty.
            if (value == null) {
                value = getNext();
            }
            return value != null;
        }

        @Override
        public XQueryValueIf next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            XQueryValueIf tmp = value;
            // The slot is cleared so that the next hasNext fetches a new value instead of
            // returning this one again.
            value = null;
            return tmp;
        }

        @Override
        public int getQueryResultSizeEstimation() {
            return result.getQueryResultSizeEstimation();
        }

        @Override
        public int getSubResultsInQueue() {
            return result.getSubResultsInQueue();
        }
    }

    private static final class CachedQueryResult extends MinetraXQueryResult {

        private final Iterator<XQueryValueIf> result;

        private CachedQueryResult(XQueryQuery query, XQueryContext context, Iterator<XQueryValueIf> values) {
            super(query, context);
            result = values;
        }

        @Override
        public boolean hasNext() {
            return result.hasNext();
        }

        @Override
        public XQueryValueIf next() {
            return result.next();
        }

        @Override
        public int getQueryResultSizeEstimation() {
            // A pre-built iterator carries no estimate, so both size queries throw for this
            // variant.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getSubResultsInQueue() {
            throw new UnsupportedOperationException();
        }
    }
}
