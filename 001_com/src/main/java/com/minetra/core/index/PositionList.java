package com.minetra.core.index;

import java.util.Arrays;

/**
 * PositionList is a helper class to store the positions of a term in a document.
 */
final class PositionList
{
	/** Number of stored positions. */
	private int freq = 1;
	/** Int array of positions. */
	private int[] positions = new int[1];
	/** The start position index. */
	private int startPosition;
	/** The last position index. */
	private int lastPosition;

	/**
	 * Instantiates a new position list.
	 * 
	 * @param position the position
	 * @param coversStartPosition the covers start position
	 * @param coversLastPosition the covers last position
	 */
	PositionList(int position, boolean coversStartPosition, boolean coversLastPosition)
	{
		// The first position is stored here, which is why freq starts at 1.
		positions[0] = position;
		this.startPosition = coversStartPosition ? 0 : -1;
		this.lastPosition = coversLastPosition ? 0 : -1;
	}

	/**
	 * Adds a position to the integer array. Adding 1 to total occurrence of a
	 * term in a document.
	 * 
	 * @param position the position
	 * @param coversStartPosition the covers start position
	 * @param coversLastPosition the covers last position
	 */
	void addPosition(int position, boolean coversStartPosition, boolean coversLastPosition)
	{
		// Capacity doubles when full: 1, 2, 4, 8. For example, adding 9 and 12 after 5 gives [5,
		// 9, 12, 0] with size 3.
		if (this.positions.length == this.freq)
		{
			int[] newPositions = new int[this.freq * 2];
			System.arraycopy(this.positions, 0, newPositions, 0, this.freq);
			this.positions = newPositions;
		}
		this.positions[this.freq] = position;
		if (coversStartPosition)
		{
			assert this.startPosition == -1;
			// Records the array index of the position, not the position value. At most one start
			// and one last position are allowed.
			this.startPosition = this.freq;
		}
		if (coversLastPosition)
		{
			assert this.lastPosition == -1;
			this.lastPosition = this.freq;
		}
		this.freq++;		
	}

	/**
	 * Size of this PositionList.
	 * 
	 * @return freq
	 */
	int size()
	{
		return this.freq;
	}

	/**
	 * Returns an integer array of positions in which a term occurs in a
	 * document.
	 * 
	 * @return the position list
	 */
	int[] getPositions()
	{
		// Returns the backing array, which may be longer than size(). Only the first size()
		// entries are valid.
		return this.positions;
	}

	/** @see Object#toString() */
	@Override
	public String toString()
	{
		return String.valueOf(this.freq) + " " + Arrays.toString(this.positions);
	}

	/**
	 * Get the index into the position array the start position was stored or -1
	 * if it is not contained in the list.
	 * 
	 * @return <code>int</code>
	 */
	public int getStartIndex()
	{
		return this.startPosition;
	}

	/**
	 * Get the index into the position array the last position was stored or -1
	 * if it is not contained in the list.
	 * 
	 * @return <code>int</code>
	 */
	public int getLastIndex()
	{
		return this.lastPosition;
	}
}
