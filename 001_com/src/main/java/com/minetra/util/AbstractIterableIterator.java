package com.minetra.util;

import com.minetra.util.interfaces.IterableIterator;

/**
 * Convenient base class for implementing the {@link IterableIterator}
 * interface.
 *
 */
public abstract class AbstractIterableIterator<T> implements IterableIterator<T> {

	/** {@inheritDoc} */
	public final IterableIterator<T> iterator() { return this; }

	/** {@inheritDoc} */
	public void remove() { throw new UnsupportedOperationException(); }

}
