/*
 * Narrows NavigableSet so that iterator() is declared to return an IterableIterator.
 */
package com.minetra.core.util;

import com.minetra.util.interfaces.IterableIterator;

import java.util.NavigableSet;

public interface NavigableSetView<E> extends NavigableSet<E> {
	IterableIterator<E> iterator();
}
