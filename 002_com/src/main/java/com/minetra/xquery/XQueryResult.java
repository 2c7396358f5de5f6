package com.minetra.xquery;

import com.minetra.core.index.IndexCursor;
import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xDB_10_5_13.ParallelResult;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.context.StaticContext;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class XQueryResult extends AbstractIterableIterator<MinetraXQueryValueIf> implements MinetraXQueryResultIf {
	private final CompiledQuery query;

	private final ExprContext context;

	XQueryResult(final CompiledQuery query, final ExprContext context) {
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

	/**
	 * Has no compiled query or context, so close does nothing for this result.
	 */
	public static IterableIterator<MinetraXQueryValueIf> toIterable(final ResultSequence result) {
		return create(null, null, result);
	}

	static XQueryResult create(final CompiledQuery query, final ExprContext context, final ResultSequence result) {
			return new StreamingResult(query, context, result);
	}

	static XQueryResult create(final CompiledQuery query, final ExprContext context, final Iterator<ItemValue> result) {
			return new IteratorResult(query, context, result);
	}

	public abstract int getQueryResultSizeEstimation();

	public abstract int getLength();

	/**
	 * close the iterators and parallel execution results held by the query context
	 */
	@Override
	public void close() {
		// A result without a context holds nothing to release. Otherwise the sets are cleared
		// after closing, so a second close releases nothing again.
		if (getContext() != null) {
			final StaticContext staticContext = getContext().getStaticContext();
			for (final IndexCursor iterator : staticContext.getOpenIterators()) {
				iterator.close();
			}
			staticContext.clearOpenIterators();
			final Set<ParallelResult> parallelExecutionResults = staticContext.getParallelExecutionResults();
			for (final ParallelResult result : parallelExecutionResults) {
				result.close();
			}
			staticContext.clearParallelExecutionResults();
		}
	}

	protected ExprContext getContext() {
		return context;
	}

	protected CompiledQuery getCompiledQuery() {
		return query;
	}

	private static final class StreamingResult extends XQueryResult {
		private final ResultSequence source;
		private boolean atEnd;
		private ItemValue pending;

		public StreamingResult(final CompiledQuery query, final ExprContext context, final ResultSequence result) {
			super(query, context);
			this.source = result;
		}

		/**
		 * Once the source returns null it is not called again. Resources are released as soon as
		 * the stream ends, even if the caller never calls close.
		 */
		private ItemValue fetchNext() {
			if (atEnd) {
				return null;
			}
			ItemValue value = source.nextItem();
			if (value == null) {
				atEnd = true;
				close();
			}
			return value;
		}

		@Override
		public boolean hasNext() {
			// Looks one item ahead. Repeated hasNext calls without next keep the same buffered
			// item.
			if (pending == null) {
				pending = fetchNext();
			}
			return (pending != null);
		}

		public ItemValue nextValue() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			} else {
				final ItemValue tmp = pending;
				// Clearing the buffer makes the next hasNext fetch a new item.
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
			return source.getLength();
		}

		@Override
		public Object next() {
			return nextValue();
		}
	}

	/**
	 * Has no size information, and does not close itself when the values run out; callers must
	 * call close.
	 */
	private static final class IteratorResult extends XQueryResult {
		private final Iterator<ItemValue> values;

		private IteratorResult(final CompiledQuery query, final ExprContext context, final Iterator<ItemValue> values) {
			super(query, context);
			this.values = values;
		}

		@Override
		public boolean hasNext() {
			return values.hasNext();
		}

		public ItemValue nextValue() {
			return values.next();
		}

		@Override
		public int getQueryResultSizeEstimation() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getLength() {
			throw new UnsupportedOperationException();
		}

        @Override
        public Object next() {
            return nextValue();
        }
	}

}
