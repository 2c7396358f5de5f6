/*
 * Base for Ant tasks that act on the index list of each library child handed to
 * libraryChildExecute. The task's name attribute names the index.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Base class of the tasks that add or delete the index with the task's name on each library or
 * document given.
 */
@SuppressWarnings("serial")
public abstract class IndexTask extends LibraryChildTask {

	private String name;

	/**
	 * @return the name of the index
	 */
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void libraryChildExecute(final MinetraLibraryChildIf libraryChild) {
		// The subclass gets only the child's index list, not the child itself.
		indexMinetraExecute(libraryChild.getIndexList());
	}

	/**
	 * Works on the index list of one library or document.
	 */
	protected abstract void indexMinetraExecute(MinetraIndexListIf indexList);
}
