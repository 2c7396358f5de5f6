/*
 * Narrows NavigableSet so that the iterator, the reversed view and every range view return the
 * iterable variants, so sub-views can be chained and iterated directly.
 */
package com.minetra.core.util;

import com.minetra.util.interfaces.IterableIterator;

import java.util.NavigableSet;

public interface IterableNavigableSet<E> extends NavigableSet<E> {
  @Override
  IterableIterator<E> iterator();

  IterableNavigableSet<E> reversedView();

  IterableIterator<E> reverseIterator();

  IterableNavigableSet<E> boundedRange(E l, boolean include, E h, boolean linclude);

  IterableNavigableSet<E> headRange(E h, boolean include);

  IterableNavigableSet<E> tailRange(E l, boolean include);

  IterableNavigableSet<E> subRange(E l, E h);

  IterableNavigableSet<E> headBelow(E h);

  IterableNavigableSet<E> tailAbove(E l);
}
