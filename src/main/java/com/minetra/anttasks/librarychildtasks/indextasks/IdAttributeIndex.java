/*
 * Defines an ID attribute index from its name and the options built by getOptions. It is either
 * added directly to an index list, with the resulting index logged, or queued on a batch adder
 * after checking that a name is set.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds an ID attribute index to a library.
 *
 * @see com.minetra.anttasks.librarychildtasks.indextasks.IndexTask
 * @see com.minetra.index.interfaces.MinetraIndexIf
 * @see com.minetra.index.interfaces.MinetraIndexAdderIf
 *
 */
@SuppressWarnings("serial")
public class IdAttributeIndex extends AddIndexTask {

	@Override
	protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
		MinetraIndexIf index = indexList.addIdAttributeIndex(getName(), getOptions());
		logIndexAddition("ID attribute index", index);
	}

	@Override
	protected void addIndexToIndexAdder(final MinetraIndexAdderIf adder) {
		require(getName(), "name");
		adder.addIdAttributeIndex(getName(), getOptions());
	}
}
