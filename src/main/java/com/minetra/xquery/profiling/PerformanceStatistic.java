/*
 * Accumulates profiling totals for one plan element. Each start method returns a State that
 * records the clock and the session's pages-read count, and the matching end method adds the
 * differences to running totals. Create and filter calls raise the call count, while next and
 * filter calls add to the value count. writeTo reports the four totals as plan attributes.
 */
package com.minetra.xquery.profiling;

import com.minetra.kernel.Session;
import com.minetra.xquery.PlanVisitor;

public class PerformanceStatistic {
	private final Session session;
	private long pagesRead;
	private long millisSpent;
	private long calls;
	private long values;

	public PerformanceStatistic(Session session) {
		this.session = session;
	}

	public State startResultCreate() {
		++calls;
		return new State();
	}

	private void update(State state) {
		// Adds the time elapsed since the snapshot, so a start at 1000 ms and an end at 1040 ms
		// adds 40.
		millisSpent += System.currentTimeMillis() - state.startTime;
		pagesRead += session.getPagesRead() - state.startPagesRead;
	}

	public void endResultCreate(State state) {
		update(state);
	}

	public State startResultNext() {
		return new State();
	}

	/**
	 * A next call that produced a value counts as one value; a next call that found no value adds
	 * only time and pages.
	 */
	public void endResultNext(State state, boolean hasValue) {
		update(state);
		if (hasValue)
			++values;
	}

	public State startFilter() {
		++calls;
		return new State();
	}

	public void endFilter(State state, int numValues) {
		update(state);
		values += numValues;
	}

	public void writeTo(PlanVisitor.AttributeSink v) {
		v.setAttribute("pagesRead", pagesRead);
		v.setAttribute("accumulatedTime", millisSpent);
		v.setAttribute("calls", calls);
		v.setAttribute("values", values);
	}

	public final class State {
		private final long startTime = System.currentTimeMillis();
		private final long startPagesRead;

		private State() {
			startPagesRead = session.getPagesRead();
		}
	}

	public long getValues() {
		return values;
	}
}
