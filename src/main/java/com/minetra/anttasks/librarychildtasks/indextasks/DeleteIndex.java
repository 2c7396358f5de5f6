/*
 * Removes the index with the given name from an index list and logs it. A missing name fails
 * through require; a missing index goes to handleError, which can consult isFailonError, backed by
 * failonerror (true unless set otherwise).
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Deletes an index from a library.
 *
 * @see com.minetra.anttasks.librarychildtasks.indextasks.IndexTask
 * @see com.minetra.index.interfaces.MinetraIndexIf
 * @see com.minetra.index.interfaces.MinetraIndexAdderIf
 *
 */
@SuppressWarnings("serial")
public class DeleteIndex extends IndexTask {

	private boolean failonerror = true;

	@Override
	public boolean isFailonError() {
		return failonerror;
	}

	public void setFailonerror(final boolean failonerror) {
		this.failonerror = failonerror;
	}

	@Override
	protected void indexMinetraExecute(final MinetraIndexListIf indexList) {
		require(getName(), "name");

		String[] logArray = {
			getResource("INDEX"),
			getName(),
			getResource("DATABASE"),
			getDatabase().getName()
		};
		// The same name is looked up again below; the two lookups must agree.
		if (indexList.getIndex(getName()) == null) {
			handleError(20006, logArray);
		} else {
			MinetraIndexIf index = indexList.getIndex(getName());
			indexList.removeIndex(index);
			log(20004, logArray);
		}
	}
}
