package com.minetra.core.util;

import java.util.Map;

/**
 * Extension of the {@link NavigableMap} interface with fluent interface methods. The fluent interface pattern allows
 * one to write non-imperative contracts with a concise and readable style. For {@link FluentNavigableMap}s, write
 * operations on the Map return a {@link FluentNavigableMap} after the operation, so that operations can easily be
 * chained together.
 * 
 * @param <K>
 *          key type of this {@link FluentNavigableMap}.
 * @param <V>
 *          value type of this {@link FluentNavigableMap}.
 */
public interface FluentNavigableMap<K, V> extends FluentMap<K, V>, NavigableView<K, V> {
  /**
   * Add key, value pair to this map and return the resulting map.
   * 
   * @param key
   *          the key of the pair to be added to this map
   * @param val
   *          the value of the pair to be added to this map
   * @return the map with the added pair
   */
  FluentNavigableMap<K, V> with2(K key, V val);

  /**
   * Remove key, value pair from this map and return the resulting map.
   * 
   * @param key
   *          the key of the pair to be removed from this map
   * @return the map without the removed pair
   */
  FluentNavigableMap<K, V> without2(K key);

  /**
   * Add all key, value pairs from the given map to this map and return the resulting map.
   * 
   * @param m
   *          the map containing the pairs to be added to this map
   * @return the map with all the pairs added
   */
  FluentNavigableMap<K, V> withAll2(Map<? extends K, ? extends V> m);

  /**
   * Returns a map over the same entries in reverse key order. UnmodifiableNavigableMap returns its
   * delegate, so reversing twice gives back the original.
   */
  FluentNavigableMap<K, V> createDescendingMapView();

  /**
   * Each bound carries its own inclusiveness. In a descending view fromK is the larger key.
   */
  FluentNavigableMap<K, V> subMapRange(K fromK, boolean fromInclusive, K toK, boolean toInclusive);

  FluentNavigableMap<K, V> headMapInclusive(K toKey, boolean inclusive);

  FluentNavigableMap<K, V> tailMapInclusive(K fromKey, boolean inclusive);

  /**
   * fromKey is included and toKey is excluded.
   */
  FluentNavigableMap<K, V> subRange(K fromKey, K toKey);

  /**
   * toKey itself is not part of the result.
   */
  FluentNavigableMap<K, V> headMapExclusive(K toKey);

  FluentNavigableMap<K, V> tailMapExclusive(K fromKey);

}
