package com.minetra.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reverse iterator
 */
public final class ReverseIterator<T> implements Serializable, Iterator<T>
{
	/** The underlying list to iterate over in reverse. */
	private final List<T> values;

	/** The current position in the list. */
	private int position;

	/**
	 * Constructs a reverse iterator over the given list.
	 *
	 * @param values the list whose elements should be iterated over in
	 *        reverse
	 */
	private ReverseIterator(List<T> values)
	{
		this.values = values;
		// The size is read once. Removing elements from the list afterwards makes next() throw
		// from the list, and added elements are never visited.
		this.position = values.size();
	}

	/**
	 * Constructs and returns a reverse iterator over the given list.
	 *
	 * @param values the list whose elements should be iterated over in
	 *        reverse
	 * @return the reverse iterator
	 */
	public static <T> ReverseIterator<T> of(List<T> values)
	{
		return new ReverseIterator <T> (values);
	}

	/**
	 * Returns <code>true</code> iff there is at least one more element to
	 * return.
	 */
	public boolean hasNext()
	{
		return position > 0;
	}

	/**
	 * Moves the current position one element backwards, and returns the
	 * element at the current position.
	 *
	 * @return A reference to the next element in the underlying list.
	 * @throws NoSuchElementException if all elements have already been returned
	 */
	public T next()
	{
		// Decrement first, so position is the index of the element just returned. Calls yield
		// size-1 down to 0.
		position--;

		// Each extra call keeps decrementing, so the message shows -1, then -2, and so on.
		if (position < 0)
			throw new NoSuchElementException("index: " + position);

		return values.get(position);
	}

	/**
	 * Unsupported
	 *
     * @throws UnsupportedOperationException if the <tt>remove</tt>
     *         operation is not supported by this Iterator.
	 */
	public void remove()
	{
		// Removal is never supported, even right after next().
		throw new UnsupportedOperationException();
	}
}
