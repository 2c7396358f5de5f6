package com.minetra.core.index;

/**
 * Iterator over index keys that hands out the values of the key last returned.
 */
public interface IndexIterator {
	public boolean hasNext();

	public Object next();

	/**
	 * @see #getValues(int)
	 */
	public ValueIterator getValues();

	/**
	 * Get an iterator over the values of the key last returned by next().
	 * 
	 * @param lockType
	 *            the lock type the values are read with.
	 */
	public ValueIterator getValues(int lockType);
}
