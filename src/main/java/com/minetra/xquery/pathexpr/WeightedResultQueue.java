package com.minetra.xquery.pathexpr;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * {@code ResultQueue} subclass that merges its sub results by the score of
 * their current values, highest score first.
 */
abstract class WeightedResultQueue extends ResultQueue {

	/** The last score passed to the order instruction, -1 if none yet. */
	protected double lastScore;

	/** The {@link SortKeyComparator}. */
	protected final SortKeyComparator orderInstr;

	// -- Constructors

	/**
	 * Sets up the queue with a score comparator.
	 * 
	 * @param orderInstr  the instruction object for ordering/weighing.
	 */
	public WeightedResultQueue(SortKeyComparator orderInstr) {
		super(new WeightedResultComparator());
		// -1 marks that no score has been passed to orderInstr yet.
		this.lastScore = -1;
		this.orderInstr = orderInstr;
	}

	/**
	 * Call {@link #nextWeightedValue() nextWeightedValue} if ordered.
	 */
	@Override
	XQueryValue nextItem() {
		if (isOrdered()) {
			return nextWeightedValue();
		} // else
		return super.nextItem();
	}

	/**
	 * Called with the score of the value on top of the queue. Returns
	 * {@code true} if the queue was extended and the top must be examined
	 * again. The default returns {@code false}.
	 * 
	 * @param weight  the score of the top value
	 * @return {@code true} when the queue must be examined again.
	 */
	boolean isBelowThreshold(double weight) {
		return false;
	}

	/**
	 * Fetch and return the next value from the merged sub results, and update
	 * the order instruction when the score changes.
	 * 
	 * @return the value of the sub result on top of the queue, or {@code null}
	 *         if there are no more values.
	 */
	private XQueryValue nextWeightedValue() {
		QueuedResult queuedResult;
		XQueryValue next;
		double newScore;
		while (true) {
			queuedResult = priorityQueue.peek();
			if (queuedResult == null) { // all empty
				return null;
			}
			next = queuedResult.value;
			if (next == null) {
				// The comparator sorts null values last, so a null top means every sub result is
				// exhausted. The exception is when isBelowThreshold(0) has just added new ones.
				if (isBelowThreshold(0)) {
					// new sub results were added, so look again
					priorityQueue.headChanged();
					continue;
				}
				return null;
			}
			// Read before next() replaces the top's value.
			newScore = next.getScore();
			// When the threshold check adds sub results, the top may no longer hold the highest
			// score, so the queue is reordered and the top is read again.
			if (!isBelowThreshold(newScore)) {
				break;
			}
			priorityQueue.headChanged();
		}
		queuedResult.next();
		// restore the queue order after the top result changed
		priorityQueue.headChanged();
		// The key is updated only when the score differs from the last one, so a run of equal
		// scores updates it once.
		if (lastScore == -1 || lastScore != newScore) {
			orderInstr.updateKey(newScore);
			lastScore = newScore;
		}
		return next;
	}

	// -- Inner Classes
	
	/**
	 * Comparator to compare queued results by the score of their values.
	 * 
	 */
	static final class WeightedResultComparator extends com.minetra.core.util.PriorityQueue<WeightedResultQueue.QueuedResult> {

		@Override
		public boolean lessThan(QueuedResult v1, QueuedResult v2) {
			// Null values sink to the bottom. A null v2 always puts v1 first, a null v1 against a
			// non-null v2 never does, and otherwise a higher or equal score ranks first.
			if ((v1.value == null && v2.value == null) || v2.value == null) {
				return true;
			} else if (v1.value == null) {
				return false;
			} else {
				return v1.value.getScore() >= v2.value.getScore();
			}
		}
	}

	/**
	 * Queued result whose values' scores are adjusted by the freshness of the
	 * library:
	 * newScore = ((100 - freshnessWeight) * score + freshness * freshnessWeight) / 100.
	 */
	abstract static class WeightedQueuedResult extends QueuedResult {

		private final MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters;
		private double libraryChildFreshness;
		private double freshnessWeight;
		
		WeightedQueuedResult(MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters) {
			super();
			this.parameters = parameters;
			if (parameters != null) {
				libraryChildFreshness = parameters.getLibraryChildFreshness();
				freshnessWeight = parameters.getFreshnessWeight();
				// Out-of-range parameters fail in the constructor, before any value is fetched.
				if (libraryChildFreshness < 0 || libraryChildFreshness > 1 || freshnessWeight < 0 || freshnessWeight > 100){
					throw new MinetraException(MinetraException.INVALID_BOOST_PARAMETERS, "weight, freshness parameters=(" + freshnessWeight +", " + libraryChildFreshness + ") should fit into [0,100] and [0,1] ranges respectively");
				}
			}
		}
		
		@Override
		void setValue(XQueryValue tv) {
			XQueryValue newValue = tv;
			if (parameters != null && tv != null) {
				double oldScore = tv.getScore();
				// Example: weight 20, freshness 0.5, score 0.8 gives (80 * 0.8 + 0.5 * 20) / 100 =
				// 0.74. Null values and null parameters pass through unchanged.
				double newScore = ((100 - freshnessWeight) * oldScore + libraryChildFreshness * freshnessWeight) / 100;
				newValue = tv.withScore(newScore);
			}
			super.setValue(newValue);
		}
	}

}
