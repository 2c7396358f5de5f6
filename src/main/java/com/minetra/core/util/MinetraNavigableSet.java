package com.minetra.core.util;

import com.minetra.util.interfaces.IterableIterator;

import java.util.NavigableSet;

/**
 * Extension of a NavigableSet whose views and iterators are Minetra types.
 */
public interface MinetraNavigableSet<E> extends NavigableSet<E> {
    /**
     * {@inheritDoc}
     */
    public IterableIterator<E> iterator();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> descendingSet();

    /**
     * {@inheritDoc}
     */
    public IterableIterator<E> descendingIterator();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> headSet(E toElement, boolean inclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> tailSet(E fromElement, boolean inclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> subSet(E fromElement, E toElement);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> headSet(E toElement);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<E> tailSet(E fromElement);
}
