/*
 * Merges one result per eligible child by index key. Building the queue walks all children once,
 * gives each a copy of the OrderInstruction, and collects the smallest order width, whether every
 * child is ordered and a summed size estimate. getNext and the size estimate then come from the
 * merged queue.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

public class MultiLibraryChildResultOrderedByKeys extends MultiLibraryChildResult
{

	private SequentialMergeSortedByKeysSubResult mergedResultsQueue;

	public MultiLibraryChildResultOrderedByKeys(PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
			boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug)
	{
		super(pathExpr, context, parent, libraryRoots, preds, ordered, oi, queryPlanDebug);
	}

	@Override
	void initializeSubResult ()
	{
		mergedResultsQueue = new SequentialMergeSortedByKeysSubResult(getOrderInstruction());
		mergedResultsQueue.buildMergedResultsQueue();
		// Only a fully ordered merge passes its minimum width up to the caller's instruction.
		if(mergedResultsQueue.getAllSubResultsOrdered())
			getOrderInstruction().setOrderWidth(mergedResultsQueue.getMinOrderWidth());

	}
	
	@Override
	public int getQueryResultSizeEstimation()
	{
		return mergedResultsQueue.getResultSizeEstimation();
	}

	@Override
	public XQueryValueIf getNext()
	{
		return mergedResultsQueue.getNext();
	}
	

	//Use only with sequential subresults, because gets and keeps track of alredy used OrderInstruction
	private class SequentialMergeSortedByKeysSubResult extends MergeSortedSubResultsByKeys
	{
		public SequentialMergeSortedByKeysSubResult(OrderInstruction oi)
		{
			super(oi);
		}

		@Override
		void buildResultsQueue ()
		{

			// With no children this stays Integer.MAX_VALUE and is still written to oi.
			int minOrderWidth = Integer.MAX_VALUE;
			OrderInstruction oi = getOrderInstruction();
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;
			DomBasicLibraryChild current = getCurrent();

			while (current != null)
			{
				int subResultSize = -1;
				OrderInstruction oinstr = new OrderInstruction(oi);
				XQueryResult res = pathExpr.createLibraryChildResult(context, current, preds, ordered, oinstr, false, queryPlanDebug);

				// A width of 0 from any child marks the whole merge as not fully ordered.
				if (oinstr.getOrderWidth() == 0)
					totalOrdered = false;
				if (oinstr.getOrderWidth() < minOrderWidth)
					minOrderWidth = oinstr.getOrderWidth();

				// Sizes add up unless one is unknown: 10 and 5 give 15, while 10 and -1 give -1,
				// and -1 then stays for the rest of the walk.
				subResultSize = res.getQueryResultSizeEstimation();
				if(subResultSize == -1)
					totalResultSizeEstimation = -1;

				else if(totalResultSizeEstimation != -1)
					totalResultSizeEstimation += subResultSize;

				addSubResult(new SequentialOrderedByKeysSubResult (res, oinstr));
				current = next ();
			}

			oi.setOrderWidth(minOrderWidth);
			setMinOrderWidth(minOrderWidth);
			setAllSubResultsOrdered(totalOrdered);
			setResultSizeEstimation(totalResultSizeEstimation);
		}
	}


	final static class SequentialOrderedByKeysSubResult extends MergeSortedSubResultsByKeys.OrderedByKeysSubResult
	{
		private final XQueryResult result;
		private final OrderInstruction oi;

		public SequentialOrderedByKeysSubResult(XQueryResult result, OrderInstruction oi)
		{
			// This starting key is replaced by next(), which reads the key again after fetching
			// the first value.
			super(oi.getIndexKey());
			this.result = result;
			this.oi = oi;
			oi.setNewTupleRow(false);
			next ();
		}

		void next()
		{
			setTopValue(result.getNext());
			// The key is read from this sub-result's own OrderInstruction after each getNext, so
			// it matches the state left by producing that value.
			setKey (oi.getIndexKey());
		}

	}

	@Override
	public int getProperties()
	{
		return 0;
	}
}
