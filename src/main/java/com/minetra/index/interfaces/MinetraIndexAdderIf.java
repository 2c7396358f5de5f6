package com.minetra.index.interfaces;

/**
 * <p>Adds indexes to a library or document in one batch.</p>
 *
 * <p>The add methods of {@link MinetraIndexListIf} only queue index definitions here;
 * {@link #doAddIndexes()} creates the queued indexes and builds them, together with the indexes
 * queued for rebuilding.</p>
 *
 * @see com.minetra.dom.interfaces.MinetraLibraryChildIf#getIndexAdder()
 */
public interface MinetraIndexAdderIf extends MinetraIndexListIf {

	/**
	 * <p>Creates and builds all queued indexes and rebuilds the indexes queued with
	 * {@link #rebuildIndex(MinetraIndexIf)}.</p>
	 */
	void doAddIndexes();

	/**
	 * <p>Queues an existing index of the same library child for rebuilding.</p>
	 *
	 * @param index the index to rebuild
	 */
	void rebuildIndex(MinetraIndexIf index);

	/**
	 * <p>Returns the number of bytes the index builders may use for caching.</p>
	 *
	 * @return the cache budget in bytes
	 */
	long getMaxBytesUsed();

	/**
	 * <p>Sets the number of bytes the index builders may use for caching; it applies to the next
	 * call of {@link #doAddIndexes()}.</p>
	 *
	 * @param maxBytesUsed the cache budget in bytes
	 */
	void setMaxBytesUsed(long maxBytesUsed);
}
