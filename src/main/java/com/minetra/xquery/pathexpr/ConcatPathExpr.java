/*
 * Returns the items of the parallel sub-jobs one job after another, emptying each job's result
 * buffer in queue order before it polls the next job. startFirstResult must run first because it
 * takes the first job's buffer. A null buffer means every job has been drained.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Queue;

public class ConcatPathExpr extends PathExpr {
	private ResultBuffer buffer;

	public ConcatPathExpr(final PathExpr2 pathExpr, final QueryContext2 context, final Iterator<? extends XQueryValue> libraryRoots, final PredicateHolder[] preds, final boolean ordered, final OrderInfoHolder orderInstruction, final PrintWriter queryPlanDebug) {
		super(pathExpr, context, libraryRoots, preds, ordered, orderInstruction, queryPlanDebug);
	}

	@Override
	protected XQueryValue nextResult() {
		if (buffer == null) {
			return null;
		}
		KeyedValue value;
		try {
			// A null from take ends only the current buffer, so the loop moves on to the next
			// queued job and an empty job is skipped instead of ending the sequence.
			while ((value = buffer.take()) == null) {
				final SubQueryJob currentResult = getSubResults().poll();
				if (currentResult == null) {
					buffer = null;
					return null;
				}
				buffer = currentResult.getResultBuffer();
			}
		} catch (final InterruptedException e) {
			return null;
		}
		return value.getValue();
	}

	@Override
	protected void startFirstResult() {
		final Queue<SubQueryJob> subResults = getSubResults();
		if (!subResults.isEmpty()) {
			buffer = subResults.remove().getResultBuffer();
		}
	}
}
