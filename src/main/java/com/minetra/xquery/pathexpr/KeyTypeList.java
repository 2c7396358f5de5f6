/*
 * Merges the items of parallel sub-jobs by the sort keys the jobs attach to them. startFirstResult
 * builds a SortedSource, which drains the sub-result queue. It turns each job into an entry keyed
 * by that job's buffered items, and it records the narrowest order width, whether every job was
 * ordered, and a summed size estimate. nextResult and the size estimate then read from that
 * merger, so both need startFirstResult to have run. Parallel runs are limited to one item per
 * thread.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

public class KeyTypeList extends PathExpr {
	private SortedSource source;

	public KeyTypeList(final PathExpr2 pathExpr, final QueryContext2 context, final Iterator<? extends XQueryValue> items, final PredicateHolder[] preds, final boolean ordered, final OrderInfoHolder orderInstruction, final PrintWriter queryPlanDebug) {
		super(pathExpr, context, items, preds, ordered, orderInstruction, queryPlanDebug);
	}

	@Override
	protected void startFirstResult() {
		source = new SortedSource(getOrderInstruction());
		source.finish();
		if (source.isOrdered()) {
			// The merged width is published only when every job reported an ordered result.
			orderInstruction.setOrderWidth(source.getMinOrderWidth());
		}
	}

	@Override
	protected XQueryValue nextResult() {
		return source.nextValue();
	}

	@Override
	public int getQueryResultSizeEstimation() {
		// source is null until startFirstResult has run.
		return source.getResultEstimation();
	}

	@Override
	protected void checkItemsPerThread(final int maxItemsPerThread) {
		super.checkItemsPerThread(maxItemsPerThread);
		// The parent check runs first; any thread width other than 1 is then rejected.
		if (maxItemsPerThread != 1) {
			throw new IllegalArgumentException("Only 1 item per thread is supported for parallel path expressions ordered by keys.");
		}
	}

	private class SortedSource extends OrderedResultMerger {

		SortedSource(final OrderInfoHolder orderInstruction) {
			super(orderInstruction);
		}

		@Override
		void computeResults() {
			// The width starts at Integer.MAX_VALUE so the first job sets it. With an empty queue
			// it stays MAX_VALUE and the result still counts as ordered.
			int minOrderWidth = Integer.MAX_VALUE;
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			ParallelSubResult subResult;
			while ((subResult = (ParallelSubResult)getSubResults().poll()) != null) {
				addPending(new SortedEntry(subResult));
				final OrderInfoHolder oinstr = subResult.getOrderInstruction();
				// A job with no order instruction, or with width 0, makes the whole merge
				// unordered.
				if (oinstr != null) {
					if (oinstr.getOrderWidth() == 0) {
						totalOrdered = false;
					}
					if (oinstr.getOrderWidth() < minOrderWidth) {
						minOrderWidth = oinstr.getOrderWidth();
					}
				} else {
					totalOrdered = false;
				}
				final int subResultSize = subResult.getResultEstimation();
				// -1 means unknown and sticks once seen: sizes 3, -1 and 5 give -1, while 3 and 5
				// give 8.
				if (subResultSize == -1) {
					totalResultSizeEstimation = -1;
				} else {
					if (totalResultSizeEstimation != -1) {
						totalResultSizeEstimation += subResultSize;
					}
				}
			}
			orderInstruction.setOrderWidth(minOrderWidth);
			setMinOrderWidth(minOrderWidth);
			setOrdered(totalOrdered);
			setResultEstimation(totalResultSizeEstimation);
		}

		private final class SortedEntry extends OrderedResultEntry {
			private final ParallelSubResult subResult;

			private SortedEntry(final ParallelSubResult subResult) {
				// The key starts as null; next() at once loads the first key and value from the
				// job's buffer.
				super(null);
				this.subResult = subResult;
				next();
			}

			@Override
			void next() {
				XQueryValue topVal;
				try {
					final KeyedValue result = subResult.getResultBuffer().take();
					// A null from the buffer marks the job as exhausted, so both value and key are
					// cleared.
					if (result != null) {
						setKey(result.getKey());
						topVal = result.getValue();
					} else {
						topVal = null;
						setKey(null);
					}
				} catch (final InterruptedException e) {
					topVal = null;
				}
				setValue(topVal);
			}
		}
	}

	@Override
	public int getFlags() {
		return 0;
	}
}
