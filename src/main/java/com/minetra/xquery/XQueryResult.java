/*
 * Exposes a query's result as an iterator of values that can also report its query plan and size
 * and release resources. StreamingResult pulls items from a ResultSequence one at a time with a
 * one-item lookahead and closes itself when the sequence ends, while IteratorResult wraps a plain
 * iterator and throws on size queries. close releases the index iterators and parallel-execution
 * results held by the static query context, and does nothing when no context is attached, as with
 * toIterable.
 */
package com.minetra.xquery;

import com.minetra.core.index.ClosableIterator;
import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ParallelExpr2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.QueryContext2;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class XQueryResult extends AbstractIterableIterator<MinetraXQueryValueIf> implements MinetraXQueryResultIf {
	private final CompiledQuery query;

	private final QueryContext2 context;

	XQueryResult(final CompiledQuery query, final QueryContext2 context) {
		this.query = query;
		this.context = context;
	}

	@Override
	public MinetraDocumentIf getQueryPlan() {
		final DomDocument queryPlan = getContext().getSession().createTemporaryDocument();
		getCompiledQuery().serializeWith(getContext(), queryPlan);
		return queryPlan;
	}

	@Override
	public Document getQueryPlan(final DOMImplementation target) {
		final Document queryPlan = target.createDocument(null, null, null);
		getCompiledQuery().serializeWith(getContext(), queryPlan);
		return queryPlan;
	}

	public static IterableIterator<MinetraXQueryValueIf> toIterable(final ResultSequence result) {
		// No query or context is attached, so close does nothing for such results.
		return create(null, null, result);
	}

	static XQueryResult create(final CompiledQuery query, final QueryContext2 context, final ResultSequence result) {
			return new StreamingResult(query, context, result);
	}

	static XQueryResult create(final CompiledQuery query, final QueryContext2 context, final Iterator<XQueryValue> result) {
			return new IteratorResult(query, context, result);
	}

	public abstract int getQueryResultSizeEstimation();

	public abstract int getLength();

	/**
	 * close the iterators and parallel execution results held by the query context
	 */
	@Override
	public void close() {
		if (getContext() != null) {
			final QueryContext staticContext = getContext().getStaticContext();
			for (final ClosableIterator iterator : staticContext.getIndexIterators()) {
				iterator.close();
			}
			// Clearing after closing means a second close finds nothing left to close.
			staticContext.clearIndexIterators();
			final Set<ParallelExpr2> parallelExecutionResults = staticContext.getChangedResults();
			for (final ParallelExpr2 result : parallelExecutionResults) {
				result.close();
			}
			staticContext.clearChangedResults();
		}
	}

	protected QueryContext2 getContext() {
		return context;
	}

	protected CompiledQuery getCompiledQuery() {
		return query;
	}

	private static final class StreamingResult extends XQueryResult {
		private final ResultSequence source;
		/**
		 * atEnd latches once the source returns null, so the source is not asked again.
		 */
		private boolean atEnd;
		/**
		 * Holds a value fetched by hasNext that next has not yet returned.
		 */
		private XQueryValue pending;

		public StreamingResult(final CompiledQuery query, final QueryContext2 context, final ResultSequence result) {
			super(query, context);
			this.source = result;
		}

		private XQueryValue fetchNext() {
			if (atEnd) {
				return null;
			}
			XQueryValue value = source.nextItem();
			if (value == null) {
				atEnd = true;
				// Exhaustion releases the context resources at once, without waiting for the
				// caller to close.
				close();
			}
			return value;
		}

		@Override
		public boolean hasNext() {
			// Repeated hasNext calls fetch at most one item ahead.
			if (pending == null) {
				pending = fetchNext();
			}
			return (pending != null);
		}

		public XQueryValue nextValue() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			} else {
				final XQueryValue tmp = pending;
				pending = null;
				return tmp;
			}
		}

		@Override
		public int getQueryResultSizeEstimation() {
			return source.getQueryResultSizeEstimation();
		}

		@Override
		public int getLength() {
			// getCount is narrowed to int, so a count above Integer.MAX_VALUE wraps.
			return (int) source.getCount();
		}

		@Override
		public MinetraXQueryValueIf next() {
			return nextValue();
		}
	}

	private static final class IteratorResult extends XQueryResult {
		private final Iterator<XQueryValue> values;

		private IteratorResult(final CompiledQuery query, final QueryContext2 context, final Iterator<XQueryValue> values) {
			super(query, context);
			this.values = values;
		}

		@Override
		public boolean hasNext() {
			return values.hasNext();
		}

		public XQueryValue nextValue() {
			return values.next();
		}

		@Override
		public int getQueryResultSizeEstimation() {
			// A plain iterator gives no size information, so both size methods throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public int getLength() {
			throw new UnsupportedOperationException();
		}

        @Override
        public MinetraXQueryValueIf next() {
            return nextValue();
        }
	}

}
