package com.minetra.core;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;

/**
 * Contains deserialization options
 */
public class DeserializeOptions implements MinetraDeserializeOptionsIf {
	/**
	 * Defaults to 0 until set. The setter does no range check, so any value, including a negative
	 * one, is stored as given.
	 */
	private long indexAdderMaxBytesUsed;

	/**
	 * Maximum amount of temporary memory used by IndexAdder operations.<br>
	 * The default value is 0.
	 * @return maximum memory in bytes used for indexAdders
	 */
	@Override
	public long getIndexAdderMaxBytesUsed() {
		return indexAdderMaxBytesUsed;
	}

	/**
	 * See getIndexAdderMaxBytesUsed
	 * @param value limit on index adder memory
	 * @see MinetraDeserializeOptionsIf#getIndexAdderMaxBytesUsed() 
	 */
	@Override
	public void setIndexAdderMaxBytesUsed(long value) {
		indexAdderMaxBytesUsed = value;
	}
}
