/*
 * Declares a NavigableMap whose view methods also come in suffixed forms that return NavigableView
 * or IterableNavigableSet, so a view of a view can be taken without casting back from the plain
 * NavigableMap and Set types.
 */
package com.minetra.core.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

/**
 * NavigableMap whose view methods return NavigableView and IterableNavigableSet instances.
 */
public interface NavigableView<K, V> extends NavigableMap<K, V>
{
    public NavigableView<K, V> descendingMap2();

    public Set<Map.Entry<K, V>> entrySet2();

    public IterableNavigableSet<K> navigableKeySet2();

    public IterableNavigableSet<K> descendingKeySet2();

    public IterableNavigableSet<K> keySet2();

    /**
     * Methods with suffix 3 take an inclusive flag for each bound; methods with suffix 2 take bare
     * keys.
     */
    public NavigableView<K,V> subMap3(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    public NavigableView<K,V> headMap3(K toKey, boolean inclusive);

    public NavigableView<K,V> tailMap3(K fromKey, boolean inclusive);

    public NavigableView<K,V> subMap2(K fromKey, K toKey);

    public NavigableView<K,V> tailMap2(K fromKey);

    public NavigableView<K,V> headMap2(K toKey);
}
