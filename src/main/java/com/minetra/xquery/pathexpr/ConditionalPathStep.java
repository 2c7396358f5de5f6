package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.ProfileStatistics;
import com.minetra.xquery.ExprVisitor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract path step that can have an optional {@link ConditionExpr}, which is
 * set by calling {@link #setCondition(ConditionExpr)}.
 */
public abstract class ConditionalPathStep extends StepExpr
{
	// -- instance variables
		
	/** The optional condition expression. */
	private ConditionExpr condition;
	
//  --------------  Exported --------------
	
	/**
	 * Returns the {@link ConditionExpr} of this
	 * {@code ConditionalPathStep}.
	 * 
	 * @return the {@link ConditionExpr} of this
	 *         {@code ConditionalPathStep}, or {@code null}.
	 */
	public final ConditionExpr getCondition() {
		// Nothing shown sets a default, so this is null until setCondition is called.
		return this.condition;
	}

	// --------------  Protocol Methods --------------
	
	/**
	 * Sets the condition for this {@code ConditionalPathStep}.
	 * @param cond   the condition to apply to the intermediate results for this
	 *               {@code ConditionalPathStep}.
	 */
	final void setCondition(ConditionExpr cond) {
		// Replaces any earlier condition; passing null removes it. Only iterators created
		// afterwards see the change, because each one picks its filter once in its constructor.
		this.condition = cond;
	}

	/**
	 * Checks whether this {@code ConditionalPathStep} supports a
	 * {@link ConditionExpr}.
	 * 
	 * @return  {@code true} if this {@code ConditionalPathStep} supports a
	 *          {@link ConditionExpr}, and {@code false} otherwise.
	 */
	abstract boolean supportsCondition();

	/**
	 * Simplifies the condition, if any, depending on whether this step is an
	 * element step.
	 * 
	 * @param parentIsOwnerDocument  whether the parent is the owner document
	 * @return                       this step
	 */
	ConditionalPathStep resolveCondition(boolean parentIsOwnerDocument) {
		// condition semantics depends on whether we are element or attribute
		boolean mustBeElement = isElementStep();
		// A null condition is left alone. Otherwise simplify returns the replacement, which is
		// stored back in place of the old one.
		if (this.condition != null) {
			this.condition = this.condition.simplify(mustBeElement);
		}		
		return this;
	}	
	
	abstract boolean isElementStep();

	@Override
	public void appendToDom(Document document, org.w3c.dom.Element parent) {	
		// The element returned by createElement is not used here.
		createElement(document, parent);
	}
	
	/**
	 * Only the condition is visited, and it may be null; the visitor receives it as it is.
	 */
	@Override
	public void accept(ExprVisitor visitor) {
		// visit the condition, if any
		visitor.visit(this.condition);
	}

//  --------------  Implementation --------------

	abstract Element createElement(Document document, Element parent);

	/**
	 * When the session needs filtering, the concrete iterator is wrapped so that its creation and
	 * every fetched candidate are recorded in profile statistics. Otherwise it is returned
	 * unwrapped.
	 */
	final ScoredResultIterator createIterator(Session2 result)
	{
		if (result.needsFilter()) {
			return new FilteredResultIterator(result);			
		} else {
			return createResultIterator(result);
		}
	}
		
	abstract ScoredResultIterator createResultIterator(Session2 result);

	// -- nested classes

	/**
	 * Iterator that applies the score filter chosen by the
	 * {@link ConditionExpr}, if any, to its candidates.
	 */
	abstract class ScoredResultIterator
	{

		// -- instance variables

		private final ConditionExpr.ScoreFilter scorer;

		private Item currentNode;

		// -- constructors

		ScoredResultIterator(Session2 result)
		{
			// The filter is chosen once, from the condition present at construction. A null
			// condition leaves scorer null, so every candidate scores 1.
			this.scorer = (getCondition() == null) ? null : getCondition().chooseFilter(result);
		}

		// -- Exported
		
		/**
		 * Returns the next candidate that is not rejected by the score filter,
		 * with its score multiplied by the filter score.
		 *
		 * @param localNameIsValid  {@code true} if the result can be returned
		 *                          as a shallow instance.
		 * @return the next scored node, or {@code null}
		 */
		final Item nextScoredNode(boolean localNameIsValid)
		{
			// A score of -1 means rejected. The loop keeps fetching until a candidate scores
			// otherwise or the candidates run out, so the starting -1 is never applied to a
			// returned node.
			double score = -1.0;
			do
			{
				this.currentNode = nextCandidate(localNameIsValid);
			} while (this.currentNode != null && (score = scoreNode(this.currentNode)) == -1);
			if (this.currentNode != null)
			{
				// The filter score scales the node's own score. For example, 0.8 with a filter
				// score of 0.5 becomes 0.4. Without a filter the factor is 1 and the score is
				// unchanged.
				this.currentNode = this.currentNode.withScore(this.currentNode.getScore().doubleValue() * score);
			}
			return this.currentNode;
		}

		// -- Protocol methods	
		
		/**
		 * Return the next candidate from the created iterator.
		 * 
		 * @param localNameIsValid  {@code true} if the result can be returned
		 *                          as a shallow instance.
		 * @return                  the next node for this
		 *                          {@code ScoredResultIterator}
		 */
		abstract Item nextCandidate(boolean localNameIsValid);

		/**
		 * Applies the score filter, if any, to the passed in value.
		 * 
		 * @param value the object to score
		 * @return the score assigned to the passed in value, -1 if rejected.
		 */
		double scoreNode(Item value)
		{
			return scorer == null ? 1 : scorer.score(value, ConditionalPathStep.this);
		}

		/**
		 * Get an (optional) query result size estimation. This can be -1 to
		 * indicate there is no estimation available.
		 * 
		 * @return a positive integer value or -1 to indicate there is no
		 *         estimation.
		 */
		int getQueryResultSizeEstimation()
		{
			// Default: no estimation available.
			return -1;
		}

	}

	/**
	 * Wrapper around another iterator that records profile statistics for its
	 * creation and for each fetched candidate.
	 */
	class FilteredResultIterator extends ScoredResultIterator
	{

		private final ScoredResultIterator inner;

		private final ProfileStatistics staticState;

		// -- constructors

		FilteredResultIterator(Session2 result) {
			// The wrapper chooses its own scorer. nextScoredNode on the wrapper filters the raw
			// candidates of inner, so inner's scorer is not applied a second time.
			super(result);
			staticState = result.getContext().getStaticContext().getStatistics(ConditionalPathStep.this);
			// Only the creation of the inner iterator falls between startCall and finishCall.
			ProfileStatistics.Checkpoint state = staticState.startCall();
			this.inner = createResultIterator(result);
			staticState.finishCall(state);
		}

		// -- Exported

		@Override
		public Item nextCandidate(boolean localNameIsValid) {
			ProfileStatistics.Checkpoint state = staticState.startTiming();
			Item value = inner.nextCandidate(localNameIsValid);
			// Every fetch is recorded, including the final one that returns null; the flag tells
			// the two cases apart.
			staticState.finishWithResult(state, value != null);
			return value;
		}

		@Override
		int getQueryResultSizeEstimation()
		{
			return inner.getQueryResultSizeEstimation();
		}

	}

}
