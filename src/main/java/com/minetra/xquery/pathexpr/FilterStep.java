package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Session;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * A path expression step that acts as a filter on nodes.
 * 
 */
public abstract class FilterStep extends PathExprStep {

	/**
	 * Restricts the filter based on the parent axis being drilled
	 * from.
	 * 
	 * @param previousMustBeElement whether the preceding step must be an element
	 * @return Restricted step or <code>null</code> if no restriction
	 *         is required.
	 */
	abstract FilterStep restrict(boolean previousMustBeElement);
	
	/**
	 * Obtains a filter which can be used to evaluate values against
	 * this step.
	 * 
	 * @param result the indexed path expression being evaluated
	 * @return A {@link Filter} object for the given profiling state
	 *         provided
	 */
	final Filter getFilter(IndexedPathExpr result) {
		// If profiling is enabled we will install a lightweight
		// filter to profile individual filters.
		if (result.isProfileEnabled()) {
			// Profiling wraps the real filter instead of replacing it, so scoring behaves the same
			// with or without profiling.
			return new CachedFilter(result);
		}
		else {
			return createFilter(result);
		}
	}
	
	/**
	 * Subclass method used to create simple or complex filters.
	 * 
	 * @param result the indexed path expression being evaluated
	 * @return A non-<code>null</code> filter based on the step's
	 *         particular settings.
	 */
	abstract Filter createFilter(IndexedPathExpr result);
	
	/**
	 * Common base class for filters, used to match nodes against a step.
	 */
	public abstract class Filter {
	
		/**
		 * Scores the input value.
		 * 
		 * @param inode the inode being evaluated
		 * @param predStep the step that the input Inode should be evaluated against.
		 * @return the score, or <code>-1.0</code> if the input Inode does not match.
		 */
		abstract double score(XQueryValue inode, PathExprStep predStep);
		
		/**
		 * Returns whether this filter keeps state between calls.
		 */
		boolean requiresState() {
			return false;
		}
	}

	/**
	 * Wraps an existing {@link Filter} to add profiling for every
	 * call made.
	 */
	public class CachedFilter extends Filter {
	
		private final PerformanceStatistic stateHolder;
		private final Filter delegate;
		
		public CachedFilter(IndexedPathExpr result) {
			// The profile is looked up per step, so all CachedFilters of one step report into the
			// same StepProfile.
			stateHolder = result.getQueryContext().getStaticContext().getOrCreateStatistics(FilterStep.this);
			// Only the creation of the delegate is timed as setup, not the lookup of the profile.
			PerformanceStatistic.State state = stateHolder.startResultCreate();
			delegate = createFilter(result);
			stateHolder.endResultCreate(state);
		}
		
		@Override
		double score(XQueryValue inode, PathExprStep predStep) {
			PerformanceStatistic.State state = stateHolder.startResultNext();
			double result = delegate.score(inode, predStep);
			// A score other than -1 is recorded as a match, following the Filter.score contract.
			stateHolder.endResultNext(state, result != -1);
			return result;
		}
		
		@Override
		boolean requiresState() {
			return delegate.requiresState();
		}
	}
	
	/**
	 * Tells whether the value is readable for the current session.
	 *
	 * @param e
	 *            the value to test.
	 * @return true if the node may be read by the current user
	 */
	static boolean isAccessible(XQueryValue e) {
		// The unusable-segment check comes before the user check, so even user id 0 gets false for
		// such nodes.
		DomNode domNode = e.getDomNode();
		if (isInUnusableSegment(domNode))
			return false;
		Session session = domNode.getSession();
		// User id 0 skips the authority check entirely.
		if (session.getCurrentUserId() == 0)
			return true;
		DomBasicLibraryChild domNode2;
		// node type 203 is checked on the value itself
		if (domNode.getNodeType() == MinetraNodeIf.BLOB_NODE)
			domNode2 = (DomBasicLibraryChild) e;
		else
			domNode2 = domNode.getOwnerDomDocument();
		return domNode2.getAuthority().isReadable();
	}

	private static boolean isInUnusableSegment(DomNode domNode) {
		Session session = domNode.getSession();
		long xid = domNode.getPageid();
		// The segment is found from the file number encoded in the node's page id.
		int fileno = LocalServer.getFileNumber(xid);
		return session.getUnusableSegments().get(fileno);
	}

	public boolean requiresNameCheck() {
		return true;
	}

}
