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
	 * Returns the number of backlog entries of this change log.
	 *
	 * @param oldestOnly
	 *            Whether to count only the entries before the oldest undo LSN of the transaction set
	 * @return The number of backlog entries counted.
	 */
	long getBackLogCount(boolean oldestOnly);

	/**
	 * Returns the number of nodes still to index.
	 *
	 * @return The number of entries of the nodes-to-index tree.
	 */
	long getNodesToIndexCount();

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
