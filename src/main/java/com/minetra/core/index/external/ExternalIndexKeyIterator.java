package com.minetra.core.index.external;

import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexKeyIterator;
import com.minetra.core.index.OidIterator;

import java.util.Iterator;
import java.util.List;

/**
 * This class implements a {@link com.minetra.core.index.IndexKeyIterator}. It wraps
 * over an {@link Iterator} of index keys.
 */
public class ExternalIndexKeyIterator implements IndexKeyIterator {

	private final Iterator<List<?>> keys;
	private final ExternalIndex index;
	private List<?> lastKey;

	/**
	 * Create a new {@link IndexKeyIterator} object.
	 * 
	 * @param keys
	 *            {@link Iterator} of unique index key of the
	 *            {@link ExternalIndex} to iterate over.
	 * @param index
	 *            the {@link ExternalIndex} that contains the index keys to
	 *            iterate over
	 */
	public ExternalIndexKeyIterator(final Iterator<List<?>> keys, final ExternalIndex index) {
		this.keys = keys;
		this.index = index;
	}

	/**
	 * Returns an {@link OidIterator} which contains the oids associated with
	 * the current index key.
	 * 
	 * @return an {@link OidIterator} containing the oids associated with the
	 *         current index key.
	 * 
	 * @throws IllegalStateException
	 *             if the iterator is not positioned on a value (in other words
	 *             if {@link #next()} has not been called yet).
	 */
	@Override
	public OidIterator getValues() {
		// lastKey stays null until the first next(), so asking for values before that throws.
		if (lastKey == null) {
			throw new IllegalStateException();
		}
		// The lookup always uses the full key list, even when next() returned a single-column key
		// unwrapped.
		return this.index.lookup(lastKey, 0);
	}

	/**
	 * Check to see if the iterator has more unique index keys.
	 * 
	 * @return <code>true</code> if there are more unique index keys indexed
	 *         with this index, <code>false</code> otherwise.
	 */
	@Override
	public boolean hasNext() {
		return this.keys.hasNext();
	}

	/**
	 * Returns next unique index key for this external index.
	 * 
	 * @return next unique index key
	 * 
	 * @throws java.util.NoSuchElementException
	 *             if the iteration has no more unique key.
	 */
	@Override
	public Object next() {
		lastKey = this.keys.next();
		// A one-column key is returned as its only element, and a wider key as the whole list. For
		// example, [x] gives x and [x, y] gives [x, y].
		return (lastKey.size() == 1) ? lastKey.get(0) : lastKey;
	}
}
