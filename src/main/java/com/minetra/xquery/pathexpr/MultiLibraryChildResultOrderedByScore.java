/*
 * Merges one result per eligible child by score, optionally blending each value's score with a
 * freshness value that the static context's boost gives for that child. Building walks the
 * children once, gives each a copy of the OrderInstruction, sums size estimates and checks that
 * every child reports ordered-by-score index 0. Only then does initializeSubResult mark the
 * caller's instruction as ordered by score with width 1.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.List;

public class MultiLibraryChildResultOrderedByScore extends MultiLibraryChildResult
{
	private SequentialMergeSortedByScoreSubResult mergedResultsQueue;

	MultiLibraryChildResultOrderedByScore(PathExpr pathExpr, XQueryContext context, DomLibrary parent, List<? extends XQueryValueIf> libraryRoots, Predicate[] preds,
			boolean ordered, OrderInstruction oi, PrintWriter queryPlanDebug)
	{
		super(pathExpr, context, parent, libraryRoots, preds, ordered, oi, queryPlanDebug);
	}

	@Override
	void initializeSubResult ()
	{
		mergedResultsQueue = new SequentialMergeSortedByScoreSubResult ();
		mergedResultsQueue.buildMergedResultsQueue();
		// Otherwise getNext uses MergeSortedSubResults.getNext and the caller's instruction is
		// left unchanged.
		if (mergedResultsQueue.getAllSubResultsOrdered())
		{
			OrderInstruction orderInstr = getOrderInstruction();
			orderInstr.setOrderWidth(1);
			orderInstr.setOrderedByScore(0);
		}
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

	private class SequentialMergeSortedByScoreSubResult extends MergeSortedSubResultsByScore
	{
		SequentialMergeSortedByScoreSubResult()
		{
			super(MultiLibraryChildResultOrderedByScore.this.getOrderInstruction());
		}

		@Override
		void buildResultsQueue ()
		{
			boolean totalOrdered = true;
			int totalResultSizeEstimation = 0;

			DomBasicLibraryChild current = getCurrent();
			while(current != null)
			{
				// 201: library node type
				if (current.getNodeType() == 201)
				{
					DomLibrary domLibrary = (DomLibrary) current;
					if(domLibrary.getNonSearchable())
					{
						current = next ();
						continue;
					}
				}
				int subResultSize = -1;
				OrderInstruction oinstr = new OrderInstruction(oi);

				XQueryResult res = pathExpr.createLibraryChildResult(context, current, preds, ordered, oinstr, false, queryPlanDebug);

				subResultSize = res.getQueryResultSizeEstimation();
				// A single unknown (-1) size makes the total -1, e.g. 7 and -1 give -1.
				if(subResultSize == -1)
					totalResultSizeEstimation = -1;

				else if(totalResultSizeEstimation != -1)
					totalResultSizeEstimation += subResultSize;

				// Any child reporting a score index other than 0 leaves the merged stream not
				// fully ordered.
				if (oinstr.getOrderedByScoreIndex() != 0)
					totalOrdered = false;

				MinetraWeightedFreshnessBoostIf weightedFreshness = context.getStaticContext().getWeightedFreshnessBoost();
				WeightedFreshnessParameters parameters = null;
				// Parameters are fetched per child, so children can blend with different freshness
				// and weight; null parameters, or no boost at all, keep raw scores.
				if (weightedFreshness != null)
					parameters = weightedFreshness.getBoostParameters(current);

				addSubResult(new SequentialOrderedByScoreSubResult(res, parameters));
				current = next ();
			}

			setAllSubResultsOrdered(totalOrdered);
			setResultSizeEstimation(totalResultSizeEstimation);
		}
	}

	static final class SequentialOrderedByScoreSubResult extends MergeSortedSubResultsByScore.WeightedFreshnessOrderedSubResult
	{
		private final XQueryResult result;

		SequentialOrderedByScoreSubResult (XQueryResult result, WeightedFreshnessParameters parameters)
		{
			super(parameters);
			this.result = result;
			next ();
		}

		void next()
		{
			// Each fetched value goes through setTopValue, so the freshness blend applies to every
			// value, not just the first.
			setTopValue(result.getNext());
		}
	}

}
