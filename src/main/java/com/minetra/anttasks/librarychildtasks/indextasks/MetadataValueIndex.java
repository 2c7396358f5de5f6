package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds a metadata value index to a library.
 *
 * @see com.minetra.anttasks.librarychildtasks.indextasks.IndexTask
 * @see com.minetra.index.interfaces.MinetraIndexIf
 * @see com.minetra.index.interfaces.MinetraIndexAdderIf
 *
 */
@SuppressWarnings("serial")
public class MetadataValueIndex extends AddIndexTask {

	private String key;
	/**
	 * The value type stays 0 until setValueType is called. In that case no type bits are added to
	 * the options.
	 */
	private int valueType;

	/**
	 * Returns the metadata key of this index.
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
	 * Returns the type of metadata values in the index.
	 *
	 * @return the type of metadata values in the index
	 */
	public int getValueType() {
		return valueType;
	}

	/**
	 * Sets the type of metadata values in the index.
	 *
	 * @param valuetype
	 *            the type in the index
	 */
	public void setValueType(final String valuetype) {
		this.valueType = determineType(valuetype);
	}

	/**
	 * The value type is carried in the option bits: it is ORed onto the options from AddIndexTask.
	 */
	@Override
	protected int getOptions() {
		int options = super.getOptions();
		return options | getValueType();
	}

	@Override
	protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
		require(getName(), "name");
		MinetraIndexIf index = indexList.addMetadataValueIndex(getName(), getKey(), getOptions());
		logIndexAddition("Metadata value index", index);
	}

	@Override
	protected void addIndexToIndexAdder(final MinetraIndexAdderIf adder) {
		require(getName(), "name");
		adder.addMetadataValueIndex(getName(), getKey(), getOptions());
	}
}
