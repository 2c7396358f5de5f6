/*
 * Returns the sub-tasks' results one whole sub-task at a time, in the order the sub-tasks were
 * queued, reading each task's result queue to its end before moving on.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomLibrary;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

public class OrderedParallelPathExpr extends ParallelPathExpr {
	
	private ResultQueue currentQueue;

	public OrderedParallelPathExpr(
			final PathExpr pathExpr, final XQueryContext context, final DomLibrary parent,
			final List<? extends Item> libraryRoots, final PredicateValue[] preds, final boolean ordered, final SortKeyComparator orderInfo,
			final PrintWriter queryPlanDebug) {
		super(pathExpr, context, parent, libraryRoots, preds, ordered, orderInfo, queryPlanDebug);
	}

	@Override
	Item nextResult() {
		// currentQueue is null before startFirstResult runs and after every sub-task is used up,
		// so later calls keep returning null.
		if(currentQueue == null){
			return null;
		}
		KeyedItem value;
		try{
			// A null take means the current queue reached its end marker, so the next queued
			// sub-task is polled; an empty subResults ends the sequence.
			while((value = currentQueue.take()) == null){
				final ParallelSubTask currentResult = subResults.poll();
				if(currentResult == null){
					currentQueue = null;
					return null;
				}
				currentQueue = currentResult.getResultQueue();
			}
		}catch(final InterruptedException interrupted){
			return null;
		}
		return value.getItem();
	}

	@Override
	void startFirstResult() {
		currentQueue = subResults.remove().getResultQueue();
	}

}
