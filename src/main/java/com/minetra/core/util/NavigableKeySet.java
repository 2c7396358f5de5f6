/*
 * Answers every set query by asking the map about keys: contains goes to containsKey, the
 * neighbour calls go to the key navigation calls, and first and last go to the end keys. Range
 * sets wrap sub-maps of the map, and the descending set comes from the map itself, so the order is
 * always the map's order.
 */
package com.minetra.core.util;

import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Key set view of a {@link MinetraNavigableMap}. Every query reads the given map, and the range
 * views wrap the matching sub-maps of it.
 */
final class NavigableKeySet<E> extends AbstractSet<E> implements MinetraNavigableSet<E>
{
    private final MinetraNavigableMap<E, ?> map;

    NavigableKeySet(MinetraNavigableMap<E, ?> map)
    {
        this.map = map;
    }

    /**
     * Walks the map's entries and returns only their keys, so the order is the map's entry order.
     */
    public IterableIterator<E> iterator()
    {
        // The entry iterator is taken when iterator() is called, and each next returns the key of
        // the next entry.
        final Iterator<? extends Map.Entry<E, ?>> entryIterator = map.entrySet().iterator();
        return new AbstractIterableIterator<E>()
        {
            public boolean hasNext()
            {
                return entryIterator.hasNext();
            }

            public E next()
            {
                return entryIterator.next().getKey();
            }
        };
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    public Comparator<? super E> comparator()
    {
        return map.comparator();
    }

    public E lower(E e)
    {
        return map.lowerKey(e);
    }

    public E floor(E e)
    {
        return map.floorKey(e);
    }

    public E ceiling(E e)
    {
        return map.ceilingKey(e);
    }

    public E higher(E e)
    {
        return map.higherKey(e);
    }

    public E first()
    {
        return map.firstKey();
    }

    public E last()
    {
        return map.lastKey();
    }

    public E pollFirst()
    {
        // Delegates to the map's poll; on a DescendingImmutableNavigableMap this throws
        // UnsupportedOperationException.
        return map.pollFirstEntry().getKey();
    }

    public E pollLast()
    {
        return map.pollLastEntry().getKey();
    }

    public MinetraNavigableSet<E> descendingSet()
    {
        // On a DescendingImmutableNavigableMap this is the forward key set of the map it reverses.
        return map.descendingKeySet();
    }

    public IterableIterator<E> descendingIterator()
    {
        return descendingSet().iterator();
    }

    public MinetraNavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive)
    {
        // Inclusiveness is passed on as given, and the new set reads only the sub-map.
        return new NavigableKeySet<E>(map.subMap(fromElement, fromInclusive, toElement, toInclusive));
    }

    public MinetraNavigableSet<E> headSet(E toElement, boolean inclusive)
    {
        return new NavigableKeySet<E>(map.headMap(toElement, inclusive));
    }

    public MinetraNavigableSet<E> tailSet(E fromElement, boolean inclusive)
    {
        return new NavigableKeySet<E>(map.tailMap(fromElement, inclusive));
    }

    public MinetraNavigableSet<E> subSet(E fromElement, E toElement)
    {
        // The lower bound is inclusive and the upper bound exclusive; over keys 1 to 5, subSet(2,
        // 4) holds 2 and 3.
        return subSet(fromElement, true, toElement, false);
    }

    public MinetraNavigableSet<E> headSet(E toElement)
    {
        // headSet leaves toElement out, while tailSet includes fromElement.
        return headSet(toElement, false);
    }

    public MinetraNavigableSet<E> tailSet(E fromElement)
    {
        return tailSet(fromElement, true);
    }
}
