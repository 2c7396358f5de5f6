/*
 * Evaluates the path against each library root in turn on the calling thread and merges the result
 * sequences through a freshness merger. Each root's entry carries the freshness-boost parameters
 * looked up for that root's node. prepare builds the merger and evaluates every root up front, so
 * nextItem and the size estimate must only be called after it. Library nodes flagged
 * non-searchable are skipped.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;

public class LatchManager extends AbstractLibraryRootResults {
	private Latch latch;

	LatchManager(final PathExpr2 pathExpr, final QueryContext2 context, final NodeItem parent, final Iterator<? extends XQueryValue> libraryRoots,
			final PredicateHolder[] preds, final boolean ordered, final OrderInfoHolder orderInstruction, PrintWriter queryPlanDebug) {
		super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInstruction, queryPlanDebug);
	}

	@Override
	void prepare() {
		latch = new Latch();
		latch.finish();
		// When every root's evaluation left index 0, the merged output is marked ordered with
		// width 1 at index 0.
		if (latch.isOrdered()) {
			final OrderInfoHolder orderInstr = getOrderInfoList();
			orderInstr.setOrderWidth(1);
			orderInstr.setIndex(0);
		}
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return latch.getResultEstimation();
	}

	@Override
	public XQueryValue nextItem() {
		return latch.nextValue();
	}

	private class Latch extends FreshnessResultMerger {
		Latch() {
			super(getOrderInfoList());
		}

		@Override
		void computeResults() {
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			// getCurrent and advance walk the library roots; a null root ends the walk.
			NodeItem current = getCurrent();
			while (current != null){
				// Only roots that are library nodes and flagged non-searchable are skipped; other
				// non-searchable nodes are still evaluated.
				if(current.getNodeType() == MinetraNodeIf.LIBRARY_NODE && current.isNonSearchable() ) {
					current = advance();
					continue;	// skip non-searchable nodes
				}
				// Each root gets its own copy of the order settings, so the width, index and key
				// that evaluation writes stay separate per root.
				final OrderInfoHolder oinstr = new OrderInfoHolder(orderInstruction);
				final ResultSequence res = pathExpr.evalLibraryRootNode(context, current, preds, ordered, oinstr, false, debugWriter);
				final int subResultSize = res.getQueryResultSizeEstimation();
				if (subResultSize == -1) {
					totalResultSizeEstimation = -1;
				} else { 
					if (totalResultSizeEstimation != -1) {
						totalResultSizeEstimation += subResultSize;	
					}
				}
				// A copy starts with index -1, so any root whose evaluation did not set index 0
				// makes the merge unordered.
				if(oinstr.getIndex() != 0) {
					totalOrdered = false;
				}
				
				final MinetraWeightedFreshnessBoostIf weightedFreshness = context.getStaticContext().getFreshnessBoost();
				MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters = null;
				// Without a configured freshness boost, the entry carries null parameters.
				if (weightedFreshness != null) {
					parameters = weightedFreshness.getBoostParameters(current.getNode());
				}
				
				addPending(new WeightedEntry(res, parameters));
				current = advance();
			}
			setOrdered(totalOrdered);
			setResultEstimation(totalResultSizeEstimation);
		}
	}

	static final class WeightedEntry extends FreshnessResultMerger.FreshnessResultEntry {
		private final ResultSequence sequence;

		WeightedEntry(final ResultSequence result, final MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters) {
			super(parameters);
			sequence = result;
			// The first item is fetched at construction so the merger can compare entries at once.
			next();
		}

		@Override
		void next() {
			setValue(sequence.nextItem());
		}
	}
}
