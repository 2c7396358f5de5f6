package com.minetra.util;

import java.util.Iterator;

/**
 * Iterator adaptor which casts each element to the specified type. A ClassCastException can
 * occur as a result of calling <code>next</code>.
 * 
 * @param <T> the Class type to cast the elements to
 */
public final class CastingIterator<T> extends BaseIterator<T> {
	/**
	 * The delegate is untyped, so each element is checked against clazz only when next returns it.
	 */
	private final Iterator<?> delegate;
	private final Class<T> clazz; 

	/**
	 * Private, so instances are made through of.
	 */
	private CastingIterator(Iterator<?> iterator, Class<T> clazz) {
		this.delegate = iterator;
		this.clazz = clazz;
	}

	/**
	 * Constructs a CastingIterator from another <code>Iterator</code>
	 * 
	 * @param <T> the Class type to cast the elements to 
	 * @param iterator the delegate cursor 
	 * @param clazz the Class type to cast the elements to
	 * @return a CastingIterator for the specified Class type
	 */
	public static <T> CastingIterator<T> create(Iterator<?> iterator, Class<T> clazz) {
		return new CastingIterator<T>(iterator, clazz);
	}
	
	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}
	
	/**
	 * Casts the wrapped iterator's <code>next</code> method to type <code>T</code>.
	 * 
	 * @return the next element cast to type <code>T</code>
	 * @throws ClassCastException when the element cannot be cast to type <code>T</code>
	 */
	@Override
	public T next() {
		// Class.cast returns null unchanged, so null elements pass through. A ClassCastException
		// is raised only for a non-null element of another type.
		return clazz.cast(delegate.next());
	}

	/**
	 * Performs the <code>remove</code> operation of the wrapped iterator.
	 * 
	 * @throws IllegalStateException if the <code>next</code> method has not
	 *                               yet been called, or the <code>remove</code> method has already
	 *                               been called after the last call to <code>next</code>.
	 * @throws UnsupportedOperationException if the <code>remove</code> operation is not supported by the 
	 * 											wrapped iterator
	 */
	@Override
	public void remove() {
		// Whether remove works depends on the wrapped iterator.
		delegate.remove();
	}

}
