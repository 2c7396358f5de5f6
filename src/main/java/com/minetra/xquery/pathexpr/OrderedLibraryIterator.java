package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

/**
 * Iterates the children of the current nodes and merges their results in the
 * order of their sort keys.
 */
public class OrderedLibraryIterator extends PathStepIterator
{
	/** The queue that returns the ordered results. */
	private OrderedLibraryQueue queue;

	// -- constructors

	/**
	 * Constructs a new OrderedLibraryIterator.
	 * 
	 * @param pathExpr
	 *            the owning path expresion
	 * @param context
	 *            the execution context
	 * @param parent
	 *            parent node to determine children (can be null)
	 * @param libraryRoots
	 *            the libraries to take the children from (can be null)
	 * @param preds
	 *            an array with all predicate values
	 * @param ordered
	 *            are the results ordered?
	 * @param orderInfo
	 *            the sort keys generated for ordering, or null if no sort has
	 *            to be generated
	 * @param queryPlanDebug
	 *            the toplevel debug information sink (can be null)
	 */
	public OrderedLibraryIterator(PathExpr pathExpr, XQueryContext context, DomLibrary parent,
			List<? extends Item> libraryRoots, PredicateValue[] preds, boolean ordered,
			SortKeyComparator orderInfo, PrintWriter queryPlanDebug)
	{
		super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
	}

	// -- PathIterator implementation

	@Override
	void initPlan()
	{
		// The queue shares this iterator's order info and narrows its width while filling.
		queue = new OrderedLibraryQueue(getOrderInfo());
	    queue.finish();
	    if (queue.isOrdered()) {
	    	// Applies the minimum width again after finish; fillResults has already set the same
	    	// value.
	    	getOrderInfo().setOrderWidth(queue.getMinOrderWidth());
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

	// -- Implementation

	/**
	 * Order queue: fill the sorted ResultQueue. If it happens the path expr for
	 * which the containing orderInfos were constructed is context dependent,
	 * then these orderInfos may have an OrderWidth that is too wide. This
	 * function should find out what the correct orderWidth is: the minimum of
	 * all sub path order widths.
	 * 
	 */
	private class OrderedLibraryQueue extends OrderedResultQueue
	{

		// -- Constructors

		/**
		 * Sets up the queue with the given order instruction.
		 */
		public OrderedLibraryQueue(SortKeyComparator orderInfo)
		{
			super(orderInfo);
		}

		// -- Implementation

		@Override
		void fillResults()
		{
			// With no children the width stays Integer.MAX_VALUE, the results count as ordered,
			// and the estimation stays 0.
			int minOrderWidth = Integer.MAX_VALUE;
			SortKeyComparator orderInfo = getOrderInfo();
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			// setup the OrderLibraryResults
			DomBasicLibraryChild current = getCurrentNode();
			while (current != null)
			{
				int subResultSize = -1;
				// Each child gets its own copy, so its order width and keys do not disturb its
				// siblings.
				SortKeyComparator subOrderInfo = new SortKeyComparator(orderInfo);
				ResultSequence res = pathExpr.createIterator(context, current, predicates, ordered, subOrderInfo, false,
						queryPlanDebug);
				// A single child with width 0 makes the whole merge unordered.
				if (subOrderInfo.getOrderWidth() == 0)
				{
					totalOrdered = false;
				}
				if (subOrderInfo.getOrderWidth() < minOrderWidth)
				{
					minOrderWidth = subOrderInfo.getOrderWidth();
				}
				subResultSize = res.getQueryResultSizeEstimation();
				// One unknown estimation makes the total -1 for good. For example, sizes 3 and 5
				// give 8, while 3, -1 and 5 give -1.
				if (subResultSize == -1)
				{
					totalResultSizeEstimation = -1;
				}
				else if (totalResultSizeEstimation != -1)
				{
					totalResultSizeEstimation += subResultSize;
				}
				// Kept pending; finish moves it into the priority queue only when every child is
				// ordered.
				addPending(new OrderedLibraryResult(res, subOrderInfo));
				current = advanceNode();
			}
			// use the lowest common order width of all sub results
			orderInfo.setOrderWidth(minOrderWidth);
			setMinOrderWidth(minOrderWidth);
			setOrdered(totalOrdered);
			setEstimation(totalResultSizeEstimation);
		}

	}// innerclass OrderedLibraryQueue

	/**
	 * Sub result of one child, keyed by the sort key of its current value.
	 */
	final static class OrderedLibraryResult extends OrderedResultQueue.OrderedResult
	{

		/** The sub result. */
		private final ResultSequence result;

		/**
		 * The sort instruction that provides the sort key of the current
		 * value.
		 */
		private final SortKeyComparator orderInstr;

		/**
		 * @param result
		 *            the sub result to fetch the values from
		 * @param orderInstr
		 *            the sort instruction of the sub result
		 */
		public OrderedLibraryResult(ResultSequence result, SortKeyComparator orderInstr)
		{
			super(orderInstr.getKey());
			this.result = result;
			this.orderInstr = orderInstr;
			// Set before the first next(), so the first value and its key are present when the
			// result is queued.
			orderInstr.setNewTupleRow(false);
			next();
		}

		@Override
		void next()
		{
			setValue(result.nextItem());
			// Read after the fetch, so the key belongs to the new current value.
			setKey(orderInstr.getKey());
		}
	}

	/** No result properties are guaranteed. */
	@Override
	public int getResultProperties()
	{
		// No result properties are guaranteed.
		return 0;
	}

}
