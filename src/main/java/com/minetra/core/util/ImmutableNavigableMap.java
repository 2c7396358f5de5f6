/*
 * Combines ImmutableMap with MinetraNavigableMap and narrows the return type of each update and
 * view method to ImmutableNavigableMap, so calls can be chained without casts.
 */
package com.minetra.core.util;

import java.util.Map;

public interface ImmutableNavigableMap<K, V> extends ImmutableMap<K, V>,
   MinetraNavigableMap<K, V> {

  public ImmutableNavigableMap<K, V> with(K key, V value);
  public ImmutableNavigableMap<K, V> without(K key);
  public ImmutableNavigableMap<K, V> withAll(Map<? extends K, ? extends V> t);
  public ImmutableNavigableMap<K, V> descendingMap();
  public ImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
      K toKey, boolean toInclusive);
  public ImmutableNavigableMap<K, V> headMap(K toKey,
      boolean inclusive);
  public ImmutableNavigableMap<K, V> tailMap(K fromKey,
      boolean inclusive);
  /**
   * The two-bound subMap and the one-bound headMap and tailMap are redeclared too, so that they
   * also return the narrower type.
   */
  public ImmutableNavigableMap<K, V> subMap(K fromKey, K toKey);
  public ImmutableNavigableMap<K, V> headMap(K toKey);
  public ImmutableNavigableMap<K, V> tailMap(K fromKey);
}
