/*
 * Evaluates the path against every library root on the calling thread and merges the result
 * sequences by sort key. Each root gets its own copy of the order settings. Its MergeEntry reads
 * the key that evaluation writes into that copy after each item. prepare computes all sub-results
 * and the combined width, ordering and size estimate. nextItem and the size estimate read from the
 * merger afterwards.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

public class LibraryMergePathExpr extends AbstractLibraryRootResults {
	private MergeSource merger;

	public LibraryMergePathExpr(final PathExpr2 pathExpr, final QueryContext2 context, final NodeItem parent, final Iterator<? extends XQueryValue> libraryRoots,
			final PredicateHolder[] preds, final boolean ordered, final OrderInfoHolder orderInstruction, PrintWriter queryPlanDebug) {
		super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInstruction, queryPlanDebug);
	}

	@Override
	void prepare() {
		merger = new MergeSource(getOrderInfoList());
		merger.finish();
		// The combined width is published only when every root reported an ordered result.
		if (merger.isOrdered()) {
			getOrderInfoList().setOrderWidth(merger.getMinOrderWidth());
		}
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return merger.getResultEstimation();
	}

	@Override
	public XQueryValue nextItem() {
		return merger.nextValue();
	}
	
	private class MergeSource extends OrderedResultMerger {
		public MergeSource(final OrderInfoHolder orderInstruction) {
			super(orderInstruction);
		}

		@Override
		void computeResults() {
			// The narrowest width wins: widths 2 and 1 give 1, so only the key columns that every
			// root provides are compared. With no roots, Integer.MAX_VALUE is written.
			int minOrderWidth = Integer.MAX_VALUE;
			final OrderInfoHolder orderInstruction = getOrderInfoList();
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			for (NodeItem current = getCurrent(); current != null; current = advance()) {
				final OrderInfoHolder oinstr = new OrderInfoHolder(orderInstruction);
				final ResultSequence res = pathExpr.evalLibraryRootNode(context, current, preds, ordered, oinstr, false, debugWriter);
				// A width of 0 means that root's result is unordered, which makes the whole merge
				// unordered.
				if (oinstr.getOrderWidth() == 0) {
					totalOrdered = false;
				}
				if(oinstr.getOrderWidth() < minOrderWidth) {
					minOrderWidth = oinstr.getOrderWidth();
				}
				final int subResultSize = res.getQueryResultSizeEstimation();
				// -1 means unknown and stays -1 once seen; otherwise the sizes add up.
				if (subResultSize == -1) {
					totalResultSizeEstimation = -1;
				} else { 
					if (totalResultSizeEstimation != -1) {
						totalResultSizeEstimation += subResultSize; 
					}
				}
				addPending(new MergeEntry(res, oinstr));
			}
			orderInstruction.setOrderWidth(minOrderWidth);
			setMinOrderWidth(minOrderWidth);
			setOrdered(totalOrdered);
			setResultEstimation(totalResultSizeEstimation);
		}
		
	}

	static final class MergeEntry extends OrderedResultMerger.OrderedResultEntry {
		private final ResultSequence sequence;
		private final OrderInfoHolder orderInstruction;

		public MergeEntry(final ResultSequence result, final OrderInfoHolder orderInstruction) {
			// The key passed here is the one held before the first item; next() overwrites it at
			// once.
			super(orderInstruction.getKey());
			sequence = result;
			this.orderInstruction = orderInstruction;
			// Clearing the row flag means that any later true value can only come from updateKey
			// setting it.
			orderInstruction.setNewTupleRow(false);
			next();
		}

		@Override
		void next() {
			setValue(sequence.nextItem());
			// The key is read after nextItem, so it is the key the holder holds once this entry's
			// item has been produced.
			setKey(orderInstruction.getKey());
		}

	}

	@Override
	public int getFlags() {
		return 0;
	}
}
