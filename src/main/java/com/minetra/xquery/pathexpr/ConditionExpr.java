package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.FederationServer;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.ProfileStatistics;

/**
 * Base class for step conditions (predicates). These conditions decide
 * whether a node will be returned by a step, through a {@link ScoreFilter}.
 */

public abstract class ConditionExpr extends StepExpr {

	/**
	 * A score filter decides whether a node passes a condition.
	 */
	public abstract class ScoreFilter {
		/**
		 * Returns -1.0 if the given node does not pass this filter, otherwise
		 * returns a floating point value by which the score of the node has to
		 * be multiplied. The step is the expression that generated this
		 * filter.
		 */

		abstract double score(Item node, StepExpr step);
	}

	/**
	 * A filter that records profiling statistics for the filter it wraps.
	 */

	public class StatefulFilter extends ScoreFilter {

		private final ScoreFilter delegate;
		private final ProfileStatistics statistics;

		public StatefulFilter(Session2 result) {
			this.statistics = result.getContext().getStaticContext().getProfileStatistics(ConditionExpr.this);
			// Building the filter is recorded as a single call. Each later score call is timed
			// separately.
			ProfileStatistics.Checkpoint state = statistics.startCall();
			delegate = createFilter(result);
			statistics.finishCall(state);
		}

		@Override
		double score(Item node, StepExpr step) {
			ProfileStatistics.Checkpoint state = statistics.startTiming();
			double result = delegate.score(node, step);
			// A node counts as passing for any result other than -1.
			statistics.finishWithResult(state, result != -1);
			return result;
		}
	}
	
	/**
	 * Returns a simplified expression that tests the same StepConditions as this one.
	 * If one of these StepConditions is unnecessary, it will be replaced by null. If all of them
	 * are unnecessary, the entire expression will be replaced by null.
	 */

	abstract ConditionExpr simplify(boolean previousMustBeElement);

	/**
	 * Returns the filter for this condition, wrapped in a {@link StatefulFilter}
	 * when the query is profiled.
	 */

	final ScoreFilter chooseFilter(Session2 result) {
		// Profiling is decided for each Session2. Without it, the filter is returned unwrapped and
		// records nothing.
		if (result.isProfiled())
			return new StatefulFilter(result);
		return createFilter(result);
	}

	/*
	 * Creates the filter for this condition.
	 */

	abstract ScoreFilter createFilter(Session2 result);

	static boolean isReadable2(Item node) {
		
			DomNode domNode = node.getDomNode();
			// Nodes in an unusable segment are never readable, whatever the user.
			if (isUnusable(domNode))
				return false;
			Session session = domNode.getSession();
			// User id 0 skips the authority check.
			if (session.getCurrentUserId() == 0)
				return true;
			DomBasicLibraryChild dom2;
			// For node type 203 the item itself is used as the DomBasicLibraryChild.
			if (domNode.getNodeType() == 203)
				dom2 = (DomBasicLibraryChild) node;

			else
				dom2 = domNode.getDomNode2();
			return dom2.getAuthority().isReadable();
	}

	private static boolean isUnusable(DomNode domNode) {
		final Session session = domNode.getSession();
		final long pageid = domNode.getPageid();
		// Segments are keyed by the file number taken from the node's page id.
		final int file = FederationServer.getFileNumber(pageid);
		return session.getUnusableSegments().get(file);
	}
}
