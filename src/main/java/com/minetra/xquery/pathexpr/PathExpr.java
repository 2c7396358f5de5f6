/*
 * The base class for path expressions evaluated in parallel over library roots. ParallelExpr2
 * splits the accepted roots into sub-jobs, and each ParallelSubResult evaluates the path against
 * its root node with its own copy of the order settings. The constructor starts the jobs at once
 * unless the context is counting. In that case getCount runs the jobs in count mode, where each
 * CountSubResult asks its expression for a count instead of producing items. Subclasses decide how
 * the jobs' buffered results are combined.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.xDB_10_5_11.ParallelExpr2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NodeItem;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class PathExpr extends ParallelExpr2 {
	private final PathExpr2 pathExpr;
	private final PredicateHolder[] preds;
	protected OrderInfoHolder orderInstruction;

	public PathExpr(final PathExpr2 pathExpr, final QueryContext2 context, final Iterator<? extends XQueryValue> libraryRoots, final PredicateHolder[] preds, final boolean ordered, final OrderInfoHolder orderInstruction, final PrintWriter queryPlanDebug) {
		// The path is passed on as the single child expression of the parallel expression.
		super(pathExpr.getExprInfo(), new XQueryExpr[] { pathExpr }, context, libraryRoots, ordered, MinetraXQueryQueryIf.MINETRA_PATH_EXPR, queryPlanDebug);
		this.pathExpr = pathExpr;
		this.preds = preds;
		this.orderInstruction = orderInstruction;
		// In count mode, no jobs start here; getCount runs them later.
		if (!context.isCount()) {
			startJobs();
		}
	}

	protected OrderInfoHolder getOrderInstruction() {
		return orderInstruction;
	}

	@Override
	protected boolean acceptsValue(final XQueryValue value) {
		// Nodes are accepted unless they are non-searchable; any other value raises type error
		// XPTY0019.
		if (value instanceof NodeItem) {
			return !((NodeItem)value).isNonSearchable(); 
		} else {
			throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString() + "\" (" + value.getXQueryTypeName() + ")" + " is not document or library");
		}
	}

	@Override
	protected SubQueryJob createSubResult(final List<XQueryValue> subValues, final Executor exec, final int maxQueueSize, final boolean count, final int numSubResult) {
		// Count jobs get no executor, a queue size of 0 and sub-result number 1.
		if (count) {
			return new CountSubResult(subValues);
		} else {
			return new ParallelSubResult(subValues, exec, maxQueueSize, numSubResult);
		}
	}

	@Override
	public long getCount() {
		// When no jobs have run yet, they are run with count set and their resources released
		// before the counts are summed.
		if (!isInitialized()) { // maybe not yet initialized
			runJobs(true);
			releaseResources();
		}
		long count = 0;
		// Sums the count of every job. Any job that is not a count job, such as one started by the
		// constructor, raises an internal error.
		for (final SubQueryJob subRes : getSubResults()) {
			if (subRes instanceof PathExpr.CountSubResult) {
				count += ((PathExpr.CountSubResult)subRes).getCount();
			} else {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "subresult should be initialized for count calculation");
			}
		}
		return count;
	}

	@Override
	public int getFlags() {
		return AbstractLibraryRootResults.computeProperties(pathExpr, isOrdered());
	}

	class ParallelSubResult extends SubQueryJob {
		private OrderInfoHolder subOrderInstruction;
		private int resultEstimation;

		ParallelSubResult(final List<XQueryValue> subValues, final Executor executor, final int maxQueueSize, final int numSubResult) {
			super(subValues, executor, maxQueueSize, numSubResult);
		}

		@Override
		protected String getExprText() {
			final StringWriter sw = new StringWriter();
			final PrintWriter tmp = new PrintWriter(sw);
			pathExpr.getRoot().print(tmp, false);
			tmp.flush();
			return sw.toString();
		}

		@Override
		protected void consume(final XQueryValue subResultValue) {
		}

		@Override
		protected ResultSequence createExpression() {
			// The cast relies on acceptsValue having let through only nodes.
			final NodeItem importedChild = (NodeItem)getResultValue();
			// A fresh copy per job keeps each job's key and width apart from those of every other
			// job.
			subOrderInstruction = (orderInstruction != null ? new OrderInfoHolder(orderInstruction) : null);
			final ResultSequence result = pathExpr.evalLibraryRootNode(getSessionInfo().getContext(), importedChild, preds, isOrdered(), subOrderInstruction, false, getDebugWriter());
			// Adds rather than assigns, so the estimate builds up if the expression is created
			// more than once for this job.
			resultEstimation += result.getQueryResultSizeEstimation();
			return result;
		}

		protected int getResultEstimation() {
			return resultEstimation;
		}

		@Override
		protected Object getKey() {
			// The key is null when the path was given no order settings.
			return (subOrderInstruction != null ? subOrderInstruction.getKey() : null);
		}

		OrderInfoHolder getOrderInstruction() {
			return subOrderInstruction;
		}
	}

	final class CountSubResult extends ParallelSubResult {
		private long count;

		protected CountSubResult(final List<XQueryValue> subValues) {
			super(subValues, null, 0, 1);
		}

		@Override
		protected boolean produceResults() throws InterruptedException {
			// Takes the count from the job's expression instead of producing items.
			count = getResultExpr().getCount();
			return false;
		}

		long getCount() {
			return count;
		}
	}
}
