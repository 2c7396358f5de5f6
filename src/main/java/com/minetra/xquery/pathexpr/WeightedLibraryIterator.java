package com.minetra.xquery.pathexpr;

import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

/**
 * Iterates the children of the current nodes and merges their results by
 * score, using {@link WeightedLibraryResult}s.
 */
public class WeightedLibraryIterator extends PathStepIterator
{
	/**
	 * The queue in which sub values are merged, initiated in
	 * {@link #initPlan()}.
	 */
	private WeightedLibraryQueue queue;

	// -- Constructors

	WeightedLibraryIterator(PathExpr pathExpr, XQueryContext context, DomLibrary parent,
			List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered,
			SortKeyComparator orderInfo, PrintWriter queryPlanDebug)
	{
		super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
	}

	// -- Implementation
	
	@Override
	void initPlan()
	{
		queue = new WeightedLibraryQueue();
		queue.finish();
		if (queue.isOrdered()) 
		{
			SortKeyComparator orderInstr = getOrderInfo();
			// An ordered merge sorts on one key, the score, at position 0.
			orderInstr.setOrderWidth(1);
			orderInstr.setCurrentIndex(0);
		}
	}

	@Override
	public int getQueryResultSizeEstimation()
	{
		return queue.getEstimation();
	}

	@Override
	public Item nextItem()
	{
		return queue.nextItem();
	}


	// -- Nested Types

	/**
	 * WeightedLibraryQueue
	 * 
	 */
	private class WeightedLibraryQueue extends WeightedResultQueue
	{

		// -- Constructors

		WeightedLibraryQueue()
		{
			super(getOrderInfo());
		}

		// -- Implementation

		@Override
		void fillResults()
		{
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			DomBasicLibraryChild current = getCurrentNode();
			while (current != null)
			{
				// if library node, check if it is to be skipped or not
				if (current.getNodeType() == 201) {
					DomLibrary domLibrary = (DomLibrary) current;
					if (domLibrary.getNonSearchable()) {
						current = advanceNode();
						continue;
					}
				}
				
				int subResultSize = -1;
				// Each child gets its own copy of the order instruction.
				SortKeyComparator subOrderInfo = new SortKeyComparator(orderInstr);
				
				ResultSequence res = pathExpr.createIterator(context, current, predicates, ordered, subOrderInfo, false,
						queryPlanDebug);
				subResultSize = res.getQueryResultSizeEstimation();
				if (subResultSize == -1)
				{
					totalResultSizeEstimation = -1;
				}
				else if (totalResultSizeEstimation != -1)
				{
					totalResultSizeEstimation += subResultSize;
				}
				// A child whose comparator does not end at index 0 makes the whole merge
				// unordered.
				if (subOrderInfo.getCurrentIndex() != 0)
				{
					totalOrdered = false;
				}
				
				// Parameters are looked up per child node. They stay null when no boost is
				// configured, and the scores are then unchanged.
				MinetraWeightedFreshnessBoostIf weightedFreshness = context.getStaticContext().getWeightedFreshnessBoost();
				MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters = null;
				if (weightedFreshness != null) {
					parameters = weightedFreshness.getBoostParameters(current);
				}
				addPending(new WeightedLibraryResult(res, parameters));
				current = advanceNode();
			}
			setOrdered(totalOrdered);
			setEstimation(totalResultSizeEstimation);
		}
	}

	/**
	 * Weighted queued result that fetches its values from a sub path result.
	 */
	final static class WeightedLibraryResult extends WeightedResultQueue.WeightedQueuedResult
	{
		/** The sub path result to fetch the weighted values from. */
		private final ResultSequence result;

		WeightedLibraryResult(ResultSequence result, MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters)
		{
			super(parameters);
			this.result = result;
			// The first value is fetched up front, so the result can be ranked as soon as it is
			// queued.
			next();
		}

		/**
		 * Fetch the next value from the sub path result.
		 */
		@Override
		void next()
		{
			setValue(result.nextItem());
		}
	}
}
