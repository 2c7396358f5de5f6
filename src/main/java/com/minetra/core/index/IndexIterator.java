package com.minetra.core.index;

/**
 * Iterator over index entries that can peek and seek relative to its current position.
 */
public interface IndexIterator {
	public boolean hasNext();

	public Object next();

	/**
	 * @see #seekEntry(int)
	 */
	public ValueIterator peekEntry();

	/**
	 * Get an iterator pointing to an other part of the key.
	 * 
	 * @param offset
	 *            the position to where the iterator should point. The offset is
	 *            calculated from the position to where this iterator is pointing.
	 */
	public ValueIterator seekEntry(int offset);
}
