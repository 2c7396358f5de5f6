package com.minetra.index.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * The counterpart of MinetraIndexListIf for indexes under construction. addMultiPathIndex takes the
 * same arguments as the index list version but returns an MinetraIndexInConstructionIf.
 * moveToIndexList transfers an entry to the index list and returns false when it is not moved.
 */
public interface MinetraIndexInConstructionListIf {

	/**
	 * <p>Returns MinetraIndexInConstructionIf which has a given name.</p>
	 *
	 * @param name String containing the index name
	 * @return MinetraIndexInConstructionIf
	 */
	MinetraIndexInConstructionIf getIndex(String name);

	/**
	 * Returns an iterator over the collection.
	 * @return an iterator over the collection.
	 */
	IterableIterator<? extends MinetraIndexInConstructionIf> iterator();

	/**
	 * Remove an index from the List.
 	 * @param index an index in the list.
	 */
	void removeIndex(MinetraIndexInConstructionIf index);

	/**
	 * <p>This method adds a multi path index to the shared library or database.
	 *
	 * @param name The name of the index to be created.
	 * @param multiPathRootPath The path of the root node under which all the nodes should be indexed.
	 * @param parameters The index configuration.
	 * 
	 * @return an MinetraIndexInConstructionIf object.
     */
	MinetraIndexInConstructionIf addMultiPathIndex(String name, String multiPathRootPath, MinetraMultiPathIndexConfigurationIf parameters);

	/**
	 * <p>Moves an MinetraIndexInConstructionIf object to the index list.
	 * @param newIndex the index to be moved.
	 * @return true if newIndex was moved, false if not.
	 */
	boolean moveToIndexList(MinetraIndexInConstructionIf newIndex);
}
