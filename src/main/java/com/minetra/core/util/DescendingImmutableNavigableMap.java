/*
 * Holds one map and never copies it. Queries that ignore order, such as size, get and containsKey,
 * go straight through; ordered ones go to their mirror call. Each result of with, without or
 * withAll is wrapped again, so the view stays reversed. descendingMap and descendingKeySet hand
 * back the underlying map and its key set rather than wrapping twice.
 */
package com.minetra.core.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A view of an {@link ImmutableNavigableMap} in reverse key order. Every navigation call maps to
 * its mirror on the given map: lower and higher swap, floor and ceiling swap, first and last
 * swap, head and tail swap. Updates go to the given map and the result is wrapped again.
 */
final class DescendingImmutableNavigableMap<K, V> extends AbstractMap<K, V> implements ImmutableNavigableMap<K, V>
{
    /**
     * This view never changes the field; with, without and withAll return a new view around the
     * map's result.
     */
    private final ImmutableNavigableMap<K, V> map;

    DescendingImmutableNavigableMap(ImmutableNavigableMap<K, V> map)
    {
        this.map = map;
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
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public V get(Object key)
    {
        return map.get(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        // Iteration follows the map's descending entries, so keySet and values walk from the
        // highest key to the lowest.
        return map.descendingEntrySet();
    }

    public Set<Entry<K, V>> descendingEntrySet()
    {
        return map.entrySet();
    }

    public Comparator<? super K> comparator()
    {
        // Collections.reverseOrder of a null comparator gives reverse natural order, so a map in
        // natural order still yields a usable comparator here.
        return Collections.reverseOrder(map.comparator());
    }

    public ImmutableNavigableMap<K, V> with(K key, V value)
    {
        // The map returns a new map; wrapping it keeps the caller's reverse order.
        return new DescendingImmutableNavigableMap<K, V>(map.with(key, value));
    }

    public ImmutableNavigableMap<K, V> without(K key)
    {
        return new DescendingImmutableNavigableMap<K, V>(map.without(key));
    }

    public ImmutableNavigableMap<K, V> withAll(Map<? extends K, ? extends V> t)
    {
        return new DescendingImmutableNavigableMap<K, V>(map.withAll(t));
    }

    public Entry<K, V> lowerEntry(K key)
    {
        // In reverse order the next key below is the map's next key above; with keys 1 to 5,
        // lowerEntry(3) gives the entry for 4.
        return map.higherEntry(key);
    }

    public K lowerKey(K key)
    {
        return map.higherKey(key);
    }

    public Entry<K, V> floorEntry(K key)
    {
        return map.ceilingEntry(key);
    }

    public K floorKey(K key)
    {
        return map.ceilingKey(key);
    }

    public Entry<K, V> ceilingEntry(K key)
    {
        return map.floorEntry(key);
    }

    public K ceilingKey(K key)
    {
        return map.floorKey(key);
    }

    public Entry<K, V> higherEntry(K key)
    {
        return map.lowerEntry(key);
    }

    public K higherKey(K key)
    {
        return map.lowerKey(key);
    }

    public Entry<K, V> firstEntry()
    {
        return map.lastEntry();
    }

    public Entry<K, V> lastEntry()
    {
        return map.firstEntry();
    }

    public K firstKey()
    {
        return map.lastKey();
    }

    public K lastKey()
    {
        return map.firstKey();
    }

    /**
     * Polling would modify the map, as in the map this view reverses.
     */
    public Entry<K, V> pollFirstEntry()
    {
        throw new UnsupportedOperationException();
    }

    public Entry<K, V> pollLastEntry()
    {
        throw new UnsupportedOperationException();
    }

    public ImmutableNavigableMap<K, V> descendingMap()
    {
        // Reversing twice gives back the original map, not a view of a view.
        return map;
    }

    public MinetraNavigableSet<K> keySet()
    {
        return navigableKeySet();
    }

    public MinetraNavigableSet<K> navigableKeySet()
    {
        // Built on this view, so its keys come in descending order through entrySet.
        return new NavigableKeySet<K>(this);
    }

    public MinetraNavigableSet<K> descendingKeySet()
    {
        // The reverse of this reverse view is the map's own key set, in forward order.
        return map.navigableKeySet();
    }

    public ImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
    {
        // The bounds swap places and keep their own inclusiveness; with keys 1 to 5, subMap(4,
        // true, 2, false) becomes map.subMap(2, false, 4, true), which holds 3 and 4, seen as 4
        // then 3.
        return new DescendingImmutableNavigableMap<K, V>(map.subMap(toKey, toInclusive, fromKey, fromInclusive));
    }

    public ImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive)
    {
        // Keys before toKey in reverse order are the map's keys after it; headMap(3, false) over
        // keys 1 to 5 gives 5 then 4.
        return new DescendingImmutableNavigableMap<K, V>(map.tailMap(toKey, inclusive));
    }

    public ImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive)
    {
        return new DescendingImmutableNavigableMap<K, V>(map.headMap(fromKey, inclusive));
    }

    /**
     * As in the map this view reverses, the lower bound is inclusive and the upper bound
     * exclusive.
     */
    public ImmutableNavigableMap<K, V> subMap(K fromKey, K toKey)
    {
        return subMap(fromKey, true, toKey, false);
    }

    public ImmutableNavigableMap<K, V> headMap(K toKey)
    {
        return headMap(toKey, false);
    }

    public ImmutableNavigableMap<K, V> tailMap(K fromKey)
    {
        return tailMap(fromKey, true);
    }
}
