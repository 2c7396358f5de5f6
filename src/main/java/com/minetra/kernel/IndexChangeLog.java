package com.minetra.kernel;

import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.util.Pair;

import java.util.List;

/**
 * A log of pending index changes.
 */
public interface IndexChangeLog {

	/**
	 * Applies a single index change to a key
	 *
	 * @param key
	 *            The key the change applies to.
	 * @param change
	 *            The change to apply.
	 * @param operation
	 *            An operation code.
	 */
	void applyChange(long key, MinetraIndexInConstruction.InConstructionChange change, byte operation);

	/**
	 * Returns a bound of the range of ids reserved by this change log.
	 *
	 * @param first
	 *            Whether to return the first value in the range
	 * @return The first/last id in the reserved range, depending on <tt>first</tt>.
	 */
	long reserveIds(boolean first);

	/**
	 * Returns the highest id reserved by this change log.
	 *
	 * @return The highest id reserved by this change log.
	 */
	long getHighestId();

	/**
	 * Returns pending index changes.
	 *
	 * @param maxCount
	 *            The maximum number of pending changes.
	 * @return A list of pairs of pending changes as (id, operation).
	 */
	List<Pair<Long, Byte>> pendingChanges(int maxCount);

	/**
	 * Releases this change log when ids, pending changes and modifications are no longer needed.
	 */
	void release();

}
