package com.minetra.xquery.profiling;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

/**
 * Transparent wrapper: type, count, names and string forms come from the wrapped expression. Only
 * result creation is intercepted for profiling.
 */
public class ProfiledExpr extends UnaryExpr {
	public ProfiledExpr(XQueryExpr e1) {
		super(e1.getInfo(), e1);
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new ProfiledResult(this.info, context, ordered);
	}

	public SequenceType getType() {
		return this.expr.getType();
	}

	public long getCount(XQueryContext parent) {
		return this.expr.getCount(parent);
	}

	public String getElementName() {
		return this.expr.getElementName();
	}

	public String getStringRepresentation() {
		return this.expr.getStringRepresentation();
	}

	@Override
	public String toString() {
		return this.expr.toString();
	}

	public XQueryExpr getNestedExpr() {
		return this.expr;
	}

	private final class ProfiledResult extends XQueryResult {
		private final PerformanceStatistic statistic;
		private final XQueryResult inner;

		public ProfiledResult(ExprInfo info, XQueryContext context, boolean ordered) {
			super(info, context);
			// The statistic is fetched from the static context for the wrapped expression, so
			// repeated evaluations add to the same totals.
			this.statistic = context.getStaticContext().getOrCreatePerformanceStatistic(ProfiledExpr.this.expr);
			// Creating the inner result counts as one call, and its time is charged here.
			PerformanceStatistic.State state = this.statistic.startResultCreate();
			this.inner = ProfiledExpr.this.expr.createResult(context, ordered);
			this.statistic.endResultCreate(state);
		}

		/**
		 * Used for subsequences. It shares the original statistic, but the inner getSubsequence
		 * call runs outside any State, so it adds neither a call nor time.
		 */
		public ProfiledResult(ProfiledResult original, XQueryResult inner) {
			super(original.getInfo(), original.context);
			this.statistic = original.statistic;
			this.inner = inner;
		}

		public XQueryValueIf getNext() {
			PerformanceStatistic.State state = this.statistic.startResultNext();
			XQueryValueIf r = this.inner.getNext();
			this.statistic.endResultNext(state, r != null);
			return r;
		}

		/**
		 * Positional access is recorded like one next step and adds at most one value.
		 */
		public XQueryValueIf getNth(long n) {
			PerformanceStatistic.State state = this.statistic.startResultNext();
			XQueryValueIf r = this.inner.getNth(n);
			this.statistic.endResultNext(state, r != null);
			return r;
		}

		public XQueryResult getSubsequence(long start) {

			return new ProfiledResult(this, this.inner.getSubsequence(start));
		}

		public XQueryResult getSubsequence(long start, long length) {

			return new ProfiledResult(this, this.inner.getSubsequence(start, length));
		}

		public List<? extends XQueryValueIf> getLibraryValue() {
			PerformanceStatistic.State state = this.statistic.startResultNext();
			List<? extends XQueryValueIf> value = this.inner.getLibraryValue();
			// Timed, but never adds to values, whatever the list length.
			this.statistic.endResultNext(state, false);
			return value;
		}

		/**
		 * These pass straight through without timing.
		 */
		public int getQueryResultSizeEstimation() {
			return this.inner.getQueryResultSizeEstimation();
		}

		public int getProperties() {
			return this.inner.getProperties();
		}

		public boolean lastValueWasUnassigned() {
			return this.inner.lastValueWasUnassigned();
		}
	}
}
