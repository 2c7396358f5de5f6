/*
 * Base for index-plan nodes that produce candidate nodes and may carry one InodeCondition that
 * filters and scores them. createResult builds an InodeResult for each execution, wrapped in
 * ProfiledInodeResult when profiling is on. Callers pull values through nextWalkTopFromIndexPlan,
 * which takes raw candidates from the subclass's nextWalkTopFromThisInode and applies the
 * condition. Subclasses also say whether they match a complete path and whether only elements can
 * come out; removeUselessPathSteps uses the latter to prune the condition.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of an Inode with an optional associated condition
 */
public abstract class InodeWithPlan extends Inode {

	/**
	 * Null means no filtering, and every candidate then keeps its score unchanged.
	 */
	private InodeCondition cond;

	public final InodeCondition getCond() {
		return cond;
	}

	final void setCond(final InodeCondition cond) {
		this.cond = cond;
	}

	/**
	 * This method returns true iff this tree matches a complete AbsolutePath
	 * from start to stop, including the start and stop positions.
	 * 
	 * @return true iff this code matches a complete path.
	 */
	abstract boolean matchesCompletePath();

	/**
	 * Removes path steps from the tree that are useless. While doing this, it
	 * is not allowed to actually remove path steps which determine whether the
	 * top token is an element only, or where an element or doc node. It may not
	 * remove "/" and "//" axes which determine the structure of the index plan,
	 * but only named path steps and nodetype constraints should be stripped
	 * from the index plan tree.
	 * 
	 * Example:
	 * 
	 * doc
	 * 
	 * -named path step (ok to strip because of good index like value)
	 * 
	 * -ntc: "*" (not ok to strip, because we still need to know that top is
	 * element)
	 * 
	 * @param parentIsOwnerDocument
	 *            whether the parent is owner document or not
	 * @return the indextree
	 */
	InodeWithPlan removeUselessPathSteps(final boolean parentIsOwnerDocument) {
		// This base version removes no path steps. It only lets the condition drop tests that
		// mustBeElement makes redundant, and subclasses call it after pruning their own steps, as
		// InodeOr does.
		final boolean mustBeElement = mustBeElement();
		if (cond != null) {
			cond = cond.removeUselessConditions(mustBeElement);
		}
		return this;
	}

	/**
	 * This method returns true iff we know that this element could only ever
	 * match an element. In other words, if we know the tree under us will never
	 * ever match a characters/document node.
	 * 
	 * The method is used to determine if we can remove some type constraints,
	 * such as *,comment(),processing-instruction(),(text? and node()). It is
	 * only ok to remove these type tests if we know that we by now we will only
	 * ever have elements left.
	 * 
	 * @return true iff we know that this tree will only ever match an element.
	 */
	abstract boolean mustBeElement();

	@Override
	public void addIndexPlan(final Document document, final Element parent) {
		addIndexPlanCore(document, parent);
	}

	@Override
	public void traverseSubtree(final ExpressionTreeVisitorIf visitor) {
		visitor.accept(cond);
	}

	abstract Element addIndexPlanCore(Document document, Element parent);

	/**
	 * Creates an InodeResult for the given inode.
	 */
	final InodeResult createResult(final PathExprResultWithIndex result) {
		// The profiled wrapper creates the real result itself, so createInodeResult runs once in
		// either case.
		if (result.isProfiled()) {
			return new ProfiledInodeResult(result);
		}
		return createInodeResult(result);
	}

	/**
	 * Creates the correct subclass of InodeResult for this inode and the given
	 * parameters.
	 */
	abstract InodeResult createInodeResult(PathExprResultWithIndex result);

	/**
	 * InodeResult represents the result of the execution of a path from a
	 * node.
	 */
	abstract class InodeResult {

		private final InodeCondition.InodeFilter condFilter;
		private XQueryValueIf current;

		InodeResult(final PathExprResultWithIndex result) {
			// The condition is read once, when the result is created; a condition set later is not
			// seen by this result.
			condFilter = getCond() == null ? null : getCond().createFilter(result);
		}

		final XQueryValueIf nextWalkTopFromIndexPlan(final boolean needsNamebase) {
			// Skips candidates whose condition score is -1, then scales the surviving node's score
			// by its match score. The do-while test assigns score, so it holds the value for the
			// node that left the loop. Example: a node scored 0.5 that passes with 0.8 comes back
			// scored 0.4; with no condition the factor is 1.0.
			double score = -1;
			do {
				current = nextWalkTopFromThisInode(needsNamebase);
			} while (current != null && (score = stepCondMatch(current)) == -1.0);
			if (current != null) {
				current = current.setScore(current.getScore() * score);
			}
			return current;
		}

		abstract XQueryValueIf nextWalkTopFromThisInode(final boolean needsNamebase);

		double stepCondMatch(final XQueryValueIf node) {
			return condFilter == null ? 1.0 : condFilter.conditionsMatch(node, InodeWithPlan.this);
		}

		int getQueryResultSizeEstimation() {
			return -1;
		}

	}

	/**
	 * Subclass of InodeResult that is used when the pathexpr is profiled.
	 */
	class ProfiledInodeResult extends InodeResult {

		private final InodeResult inner;
		private final PerformanceStatistic statistic;

		ProfiledInodeResult(final PathExprResultWithIndex result) {
			super(result);

			statistic = result.getContext().getStaticContext().getOrCreatePerformanceStatistic(InodeWithPlan.this);
			// Only the creation of the wrapped result is timed, between startResultCreate and
			// endResultCreate.
			final PerformanceStatistic.State state = statistic.startResultCreate();
			inner = InodeWithPlan.this.createInodeResult(result);
			statistic.endResultCreate(state);
		}

		@Override
		public XQueryValueIf nextWalkTopFromThisInode(final boolean needsNamebase) {
			final PerformanceStatistic.State state = statistic.startResultNext();
			// Calls the inner result's raw method, not its nextWalkTopFromIndexPlan, so the
			// condition is applied once, by this wrapper's own filter. Each call is recorded
			// together with whether it found a value.
			final XQueryValueIf value = inner.nextWalkTopFromThisInode(needsNamebase);
			statistic.endResultNext(state, value != null);
			return value;
		}

		@Override
		int getQueryResultSizeEstimation() {
			return inner.getQueryResultSizeEstimation();
		}

	}

}
