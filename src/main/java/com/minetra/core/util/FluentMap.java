package com.minetra.core.util;

import java.util.Map;

/**
 * Extension of the {@link Map} interface with fluent interface methods. The fluent interface pattern allows one to
 * write non-imperative contracts with a concise and readable style. For {@link FluentMap}s, write operations on the
 * Map return a {@link FluentMap} after the operation, so that operations can easily be chained together.
 * 
 * @param <K>
 *          key type of this {@link FluentMap}.
 * @param <V>
 *          value type of this {@link FluentMap}.
 */
public interface FluentMap<K, V> extends Map<K, V> {
  /**
   * Add key, value pair to this map and return the resulting map.
   * 
   * @param key
   *          the key of the pair to be added to this map
   * @param val
   *          the value of the pair to be added to this map
   * @return the map with the added pair
   */
  FluentMap<K, V> with(K key, V val);

  /**
   * Remove key, value pair from this map and return the resulting map.
   * 
   * @param key
   *          the key of the pair to be removed from this map
   * @return the map without the removed pair
   */
  FluentMap<K, V> without(K key);

  /**
   * Add all key, value pairs from the given map to this map and return the resulting map.
   * 
   * @param m
   *          the map containing the pairs to be added to this map
   * @return the map with all the pairs added
   */
  FluentMap<K, V> withAll(Map<? extends K, ? extends V> m);
}
