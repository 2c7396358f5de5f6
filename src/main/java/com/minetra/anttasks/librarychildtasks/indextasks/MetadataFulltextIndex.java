package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds a metadata fulltext index to a library.
 *
 * @see com.minetra.anttasks.librarychildtasks.indextasks.BaseFullTextIndexAntTask
 * @see com.minetra.index.interfaces.MinetraIndexAdderIf
 *
 */
@SuppressWarnings("serial")
public class MetadataFulltextIndex extends BaseFullTextIndexAntTask {

	/**
	 * The metadata key is passed as is. A null key is not checked here.
	 */
	private String key;

	/**
	 * Returns the metadata key for this index.
	 *
	 * @return the metadata key for this index
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the metadata key for this index.
	 *
	 * @param key
	 *            the metadata key
	 */
	public void setKey(final String key) {
		this.key = key;
	}

	/**
	 * getAnalyzer turns an empty analyzer into null before it is passed on. The full-text option
	 * bits come from BaseFullTextIndexAntTask.
	 */
	@Override
	protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
		MinetraIndexIf index = indexList.addMetadataFullTextIndex(getName(), getKey(), getAnalyzer(), getOptions());
		logIndexAddition("Metadata Fulltext Index", index);
	}

	/**
	 * This queues the same index as addIndexMinetraExecute, with the same arguments, on the batch
	 * adder.
	 */
	@Override
	protected void addIndexToIndexAdder(final MinetraIndexAdderIf adder) {
		require(getName(), "name");
		adder.addMetadataFullTextIndex(getName(), getKey(), getAnalyzer(), getOptions());
	}
}
