/*
 * Measures how long a child expression spends building its result and producing each item. The
 * time is accumulated in a Timer that is registered in the context under the label. Time spent
 * between calls, in the consumer, is not counted. The pause and resume methods stop and restart
 * the clock either unconditionally, for -1, or only for variable numbers listed in varnums.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class TimingExpr extends XQueryExpr {

	private final XQueryExpr child;
	private final String label;
	private final int[] varnums;

	public TimingExpr(ExprInfo info, String label, int[] varnums, XQueryExpr child) {
		super(info);
		this.varnums = varnums;
		this.child = child;
		this.label = label;
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered) {
		return new TimingResult(context, ordered);
	}

	@Override
	public SequenceType getType() {
		return this.child.getType();
	}

	private class TimingResult extends XQueryResult {

		private final XQueryResult subres;
		private final Timer timer;

		public TimingResult(XQueryContext context, boolean ordered) {
			super(TimingExpr.this.info, context);
			timer = new Timer();
			// The timer is registered before the child is created, so the child's own setup time
			// is already counted.
			context.setTimer(label, timer);
			timer.start();
			subres = child.createResult(context, ordered);
			timer.stop();
		}

		@Override
		public XQueryValueIf getNext() {
			timer.start();
			XQueryValueIf val = this.subres.getNext();
			timer.stop();
			return val;
		}

		@Override
		public int getProperties() {
			return this.subres.getProperties();
		}
	}

	public class Timer {
		private long accTime;
		private long lastStart;
		private final String lbl = label;

		public void start() {
			this.lastStart = System.nanoTime();
		}

		public void stop() {
			// Adds the nanoseconds elapsed since the most recent start, so each stop must follow a
			// start to add a meaningful interval.
			accTime += System.nanoTime() - lastStart;
		}

		/**
		 * A varnum of -1 always stops the clock; any other number stops it only when that number
		 * is in varnums, and otherwise the call does nothing.
		 */
		public void pause(int varnum) {
			if (varnum == -1) {
				stop();
				return;
			}
			for (int vnum : varnums) {
				if (vnum == varnum) {
					stop();
					return;
				}
			}
		}

		public void resume(int varnum) {
			if (varnum == -1) {
				start();
				return;
			}
			for (int vnum : varnums) {
				if (vnum == varnum) {
					start();
					return;
				}
			}
		}

		public long getTime() {
			// Integer division truncates; for example, 1,999,999 ns reports 1 ms.
			return accTime / 1000 / 1000; // nanos to millis
		}

		@Override
		public String toString() {
			return lbl + ": " + getTime() + " ms";
		}
	}

	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		visitor.addAttribute("label",label);
	}

	@Override
	public String getElementName() {
		return "timer";
	}
}
