/*
 * Wraps another expression to gather performance figures while leaving its behaviour unchanged.
 * evaluate returns a ProfiledResult. That result times the creation of the inner result and every
 * nextItem and itemAt call, through a PerformanceStatistic kept per wrapped expression in the
 * static context. skipTo and subsequence wrap the narrowed inner result again with the same
 * statistic, so items read from it are still counted.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.profiling.PerformanceStatistic;

/**
 * Transparent wrapper: type, count, names and string forms come from the wrapped expression. Only
 * result creation is intercepted for profiling.
 */
public class ProfilingExpr extends UnaryExpr {
	public ProfilingExpr(XQueryExpr e1) {
		// The wrapper carries the wrapped expression's own ExprInfo rather than one of its own.
		super(e1.getExprInfo(), e1);
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		// Each evaluation makes a new profiled result. Its constructor evaluates the wrapped
		// expression at once.
		return new ProfiledResult(this.exprInfo, context, ordered);
	}

	public SequenceType getSequenceType() {
		return this.expr.getSequenceType();
	}

	public long getCount(QueryContext2 parent) {
		return this.expr.getCount(parent);
	}

	public String getElementName() {
		return this.expr.getElementName();
	}

	public String toDisplayString() {
		return this.expr.toDisplayString();
	}

	@Override
	public String toString() {
		return this.expr.toString();
	}

	public XQueryExpr getNestedExpr() {
		return this.expr;
	}

	private final class ProfiledResult extends ResultSequence {
		private final PerformanceStatistic statistic;
		/**
		 * The result of the wrapped expression. Every item request is forwarded to it between a
		 * start call and an end call on the statistic.
		 */
		private final ResultSequence inner;

		public ProfiledResult(ExprInfo info, QueryContext2 context, boolean ordered) {
			super(info, context);
			// The statistic is fetched from the static context for the wrapped expression, so
			// repeated evaluations add to the same totals.
			this.statistic = context.getStaticContext().getOrCreateStatistics(ProfilingExpr.this.expr);
			// Creating the inner result counts as one call, and its time is charged here.
			PerformanceStatistic.State state = this.statistic.startResultCreate();
			this.inner = ProfilingExpr.this.expr.evaluate(context, ordered);
			this.statistic.endResultCreate(state);
		}

		/**
		 * Used for subsequences. It shares the original statistic, but the inner subsequence
		 * call runs outside any State, so it adds neither a call nor time.
		 */
		public ProfiledResult(ProfiledResult original, ResultSequence inner) {
			super(original.getExprInfo(), original.context);
			this.statistic = original.statistic;
			this.inner = inner;
		}

		public XQueryValue nextItem() {
			PerformanceStatistic.State state = this.statistic.startResultNext();
			XQueryValue r = this.inner.nextItem();
			// The end call is told whether an item came back. The last call, which returns null,
			// is therefore told apart from calls that returned an item.
			this.statistic.endResultNext(state, r != null);
			return r;
		}

		/**
		 * Positional access is recorded like one next step and adds at most one value.
		 */
		public XQueryValue itemAt(long n) {
			PerformanceStatistic.State state = this.statistic.startResultNext();
			XQueryValue r = this.inner.itemAt(n);
			this.statistic.endResultNext(state, r != null);
			return r;
		}

		public ResultSequence skipTo(long start) {

			// The new wrapper times its own nextItem and itemAt calls against the same statistic.
			// Only the skipTo call itself goes untimed.
			return new ProfiledResult(this, this.inner.skipTo(start));
		}

		public ResultSequence subsequence(long start, long length) {

			// This works in the same way as skipTo. The narrowed sequence still feeds the shared
			// totals item by item.
			return new ProfiledResult(this, this.inner.subsequence(start, length));
		}

		/**
		 * This passes straight through without timing.
		 */
		public int getFlags() {
			return this.inner.getFlags();
		}
	}
}
