package com.minetra.xquery.pathexpr;

import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.PathExpr.Segment;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Path iterator over a sorted set of library ranges. The results of the
 * libraries are merged by their scaled scores.
 */
public final class SortedLibraryIterator extends PathIterator
{
	// -- Instance variables

	/**
	 * An ordered set of library ranges.
	 */
	private final SortedSet<Segment> orderedLibs;
	
	
	/**
	 * The queue in which all library results are merged.
	 */
	private SortedLibraryQueue queue;

	// -- Constructors

	/**
	 * Constructs a new {@code SortedLibraryIterator}.
	 * 
	 * @param pathExpr
	 *            the owning path expression
	 * @param orderedLibs
	 *            the libraries to take the children from
	 * @param context
	 *            the execution context
	 * @param preds
	 *            an array with all predicate values
	 * @param ordered
	 *            are the results ordered?
	 * @param orderInfo
	 *            the sort keys generated for ordering, or null if no sort has
	 *            to be generated
	 * @param queryPlanDebug
	 *            the toplevel debug information sink (can be null)
	 */
	public SortedLibraryIterator(PathExpr pathExpr, 
			               SortedSet<Segment> orderedLibs, 
						   XQueryContext context,
						   PredicateValue[] preds,
						   boolean ordered,
						   SortKeyComparator orderInfo,
						   PrintWriter queryPlanDebug)
	{
		super(pathExpr, context, preds, ordered, orderInfo, queryPlanDebug);
		this.orderedLibs = orderedLibs;
		// The queue is built only after orderedLibs is assigned, because initPlan reads it.
		initPlan();
	}

	// -- Protocol for PathIterator

	@Override
	void initPlan()
	{
		queue = new SortedLibraryQueue();
		queue.finish();
		if (queue.isOrdered())
		{
			SortKeyComparator orderInstr = getOrderInfo();
			orderInstr.setOrderWidth(1);
		}
	}

	@Override
	public int getQueryResultSizeEstimation()
	{
		return queue.getEstimation();
	}

	/**
	 * Returns the next value of the queue.
	 */
	@Override
	public Item nextItem()
	{
		return queue.nextItem();
	}

	/**
	 * Splits the ranges from the given range on.
	 * 
	 * @param fromRange  the range from which to start
	 * @return a {@link Pair} wherein the first part contains the ranges from
	 *         {@code fromRange} on whose end is not below the start of
	 *         {@code fromRange}, and the second part the first range after
	 *         them, or {@code null}.
	 */
	private Pair<Collection<Segment>, Segment> splitLibraries(final Segment fromRange)
	{
		SortedSet<Segment> resultSet = new TreeSet<Segment>();
		// tailSet includes fromRange itself, so fromRange leads its own group.
		SortedSet<Segment> tailSet = orderedLibs.tailSet(fromRange);
		Segment resultNextRange = null;
		for (Segment range : tailSet)
		{
			// The group ends at the first range whose end lies below fromRange.start. For example,
			// with fromRange.start 0.6, a range ending at 0.7 joins, and one ending at 0.5 becomes
			// nextRange.
			if (!(range.end >= fromRange.start))
			{
				resultNextRange = range;
				break;
			}
			resultSet.add(range);
		}
		return new Pair<Collection<Segment>, Segment>(resultSet, resultNextRange);
	}

	/**
	 * Weighted queue that starts with the first group of ranges and adds the
	 * next group as soon as the scores drop to the end of that group.
	 */
	private class SortedLibraryQueue extends WeightedResultQueue
	{
		/**
		 * The first range that has not been added to the queue yet, or
		 * {@code null}.
		 */
		Segment nextRange;

		// -- Constructors

		SortedLibraryQueue()
		{
			super(getOrderInfo());
		}

		// -- Implementation

		@Override
		void fillResults()
		{
			int totalResultSizeEstimation = 0;
			// orderedLibs must not be empty; first() throws on an empty sorted set.
			Pair<Collection<Segment>, Segment> pairResult = splitLibraries(orderedLibs.first());
			Collection<Segment> subLibs = pairResult.first;
			nextRange = pairResult.second;
			
			for (Segment libRange : subLibs)
			{
				int subResultSize = -1;
				ResultSequence res = createIterator(libRange);
				
				subResultSize = res.getQueryResultSizeEstimation();
				if (subResultSize == -1)
				{
					totalResultSizeEstimation = -1;
				}
				else if (totalResultSizeEstimation != -1)
				{
					totalResultSizeEstimation += subResultSize;
				}
				// Added pending; because the queue is marked ordered below, finish moves these
				// into the priority queue.
				addPending(new RangeResult(res, libRange.getFactor(), libRange.getShift()));
			}
			// Always ordered, so the scores are merged through the priority queue.
			setOrdered(true);
			setEstimation(totalResultSizeEstimation);
		}
		
		/**
		 * Creates the path iterator for the root of the given range.
		 * 
		 * @param libRange  the range
		 * @return the path iterator
		 */
		private ResultSequence createIterator(Segment libRange) {
			// Uses the overload without order info, so the sub iterators produce no sort keys.
			return pathExpr.createIterator(context, libRange.root, predicates, ordered);
		}

		@Override
		boolean isBelowThreshold(double score)
		{
			// Null once every group has been loaded.
			if (nextRange == null)
			{ // no lowest ranges anymore
				return false;
			}
			// The next group is loaded once the top score falls to nextRange.end or below. With an
			// end of 0.4, a score of 0.41 waits, while 0.4 loads it. An exhausted top reports 0.
			if (score > nextRange.end)
			{ // still above the next range
				return false; 
			}
			// we're inside the next range or below it, so get all libraries
			// of the next group and:
			// - put them in the queue;
			// - fetch their first result;
			Pair<Collection<Segment>, Segment> pairResult = splitLibraries(nextRange);
			for (Segment libRange : pairResult.first)
			{
				ResultSequence res = createIterator(libRange);
				// Goes straight into the priority queue, because finish has already removed the
				// pending list.
				addToQueue(new RangeResult(res, libRange.getFactor(), libRange.getShift()));
			}
			// finish by updating the range
			nextRange = pairResult.second;
			// true makes nextWeightedValue reorder the queue and read the top again.
			return true;			
		}

		// -- Nested types

		/**
		 * Queued result that scales the scores of the values of its sub
		 * result by the range's factor and shift.
		 */
		private final class RangeResult extends QueuedResult {
			/** The sub result fetching the underlying values from. */
			private final ResultSequence result;
			/** The shift value. */
			private final double shift;
			/** The factor. */
			private final double factor;

			/**
			 * Simple constructor.
			 * 
			 * @param result  the result to fetch the underlying value from
			 * @param factor  the weight's factor
			 * @param shift   the weight's shift
			 */
			private RangeResult(ResultSequence result, double factor, double shift) {
				super();
				this.result = result;
				this.shift = shift;
				this.factor = factor;
				next();
			}
			
			/**
			 * Scales the given score by the factor and adds the shift.
			 * 
			 * @param oldScore  the original score
			 * @return  the scaled score
			 */
			private double scaleScore(double oldScore) {
				return oldScore * factor + shift;
			}

			@Override
			void next()
			{
				Item value = result.nextItem();
				Item newValue = value;
				if (value != null) {
					// Example: score 0.5 with factor 0.4 and shift 0.3 becomes 0.5 * 0.4 + 0.3 =
					// 0.5.
					double newScore = scaleScore(value.getScore());
					newValue = value.withScore(newScore);
				}
				setValue(newValue);
			}
		}
	}
}
