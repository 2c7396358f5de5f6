/*
 * Puts an iterator behind one type, optionally after Guava has filtered or transformed it. Every
 * iterator method forwards to the wrapped iterator, so remove works only as far as that iterator
 * supports it.
 */
package com.minetra.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterator that delegates to a wrapped, possibly filtered or transformed, iterator.
 *
 * @param <T> the element type
 */
public final class IteratorView<T> extends BaseIterator<T> {
	
	private final Iterator<? extends T> iterator;
	
	private IteratorView(Iterator<? extends T> wrappedIterator) {
		iterator = wrappedIterator;
	}
		
	public static <T> IteratorView<T> wrap(Iterator<? extends T> wrappedIterator) {
		return new IteratorView<T>(wrappedIterator);
	}
	
	public static <T> IteratorView<T> filter(Iterator<? extends T> wrappedIterator, Predicate<? super T> predicate) {
		// The filtered iterator Guava returns skips elements the predicate rejects and does not
		// support remove.
		return new IteratorView<T>(Iterators.filter(wrappedIterator, predicate));
	}
	
	public static <F, T> IteratorView<T> transform(Iterator<? extends F> wrappedIterator, 
			Function<? super F, ? extends T> function) {
		return new IteratorView<T>(Iterators.transform(wrappedIterator, function));
	}
	
	public static <T> IteratorView<T> empty() {
		// Backed by an empty set's iterator, so hasNext is false from the start.
		return wrap(Collections.<T>emptySet().iterator());
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		return iterator.next();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
	
}
