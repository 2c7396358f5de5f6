package com.minetra.core.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

/**
 * Extension of a NavigableMap whose views are Minetra navigable maps and sets.
 */
public interface MinetraNavigableMap<K, V> extends NavigableMap<K, V> {
    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> descendingMap();

    /**
     * {@inheritDoc}
     */
    public Set<Map.Entry<K, V>> descendingEntrySet();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<K> keySet();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<K> navigableKeySet();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableSet<K> descendingKeySet();

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> headMap(K toKey, boolean inclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> tailMap(K fromKey, boolean inclusive);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> subMap(K fromKey, K toKey);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> headMap(K toKey);

    /**
     * {@inheritDoc}
     */
    public MinetraNavigableMap<K, V> tailMap(K fromKey);

}
