/*
 * Presents a FluentNavigableMap in reverse key order by forwarding each call to the wrapped map
 * with directions swapped: lower becomes higher, floor becomes ceiling, first becomes last, and
 * range bounds trade places. Lookups by key are forwarded unchanged, since membership does not
 * depend on order. Fluent updates and range methods wrap the delegate's result in a new instance
 * so that results stay reversed, while createDescendingMapView unwraps instead of wrapping again.
 * The raw-typed methods at the end route the Map, SortedMap, NavigableMap and NavigableView
 * signatures to the typed methods.
 */
package com.minetra.core.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;

/**
 * A view of a {@link FluentNavigableMap} in reverse key order.
 */
final class UnmodifiableNavigableMap<K, V> extends AbstractMap<K, V> implements FluentNavigableMap<K, V> {
  /**
   * The forward-ordered map; this class holds no entries of its own.
   */
  private final FluentNavigableMap<K, V> delegate;

  UnmodifiableNavigableMap(FluentNavigableMap<K, V> forwardedTo) {
    this.delegate = forwardedTo;
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  @Override
  public boolean containsKey(Object k) {
    return delegate.containsKey(k);
  }

  @Override
  public V get(Object k) {
    return delegate.get(k);
  }

  /**
   * Builds a key set over this reversed view, in contrast to keySet2, which asks the delegate for
   * its descending key set.
   */
  public IterableNavigableSet<K> navigableKeySet2() {
    return descendingKeySet2();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // entrySet and entrySet2 swap roles on the delegate, so wrapping a reversed view once more
    // gives back the inner map's own entrySet.
    return delegate.entrySet2();
  }

  public Set<Entry<K, V>> entrySet2() {
    return delegate.entrySet();
  }

  public Comparator<? super K> comparator() {
    // Collections.reverseOrder treats a null comparator as natural ordering and returns its
    // reverse, so a naturally ordered delegate still yields a comparator.
    return Collections.reverseOrder(delegate.comparator());
  }

  public FluentNavigableMap<K, V> with2(K key, V value) {
    // Rewrapped so the map the delegate returns is also seen in reverse order.
    return new UnmodifiableNavigableMap<K, V>(delegate.with2(key, value));
  }

  public FluentNavigableMap<K, V> without2(K key) {
    return new UnmodifiableNavigableMap<K, V>(delegate.without2(key));
  }

  public FluentNavigableMap<K, V> withAll2(Map<? extends K, ? extends V> m) {
    return new UnmodifiableNavigableMap<K, V>(delegate.withAll2(m));
  }

  public Entry<K, V> lowerEntry(K key) {
    // Keys just below in this order are just above in the delegate: with keys 1 to 5 seen as 5, 4,
    // 3, 2, 1, lowerEntry(3) returns the entry for 4.
    return delegate.higherEntry(key);
  }

  public K lowerKey(K key) {
    return delegate.higherKey(key);
  }

  public Entry<K, V> floorEntry(K key) {
    return delegate.ceilingEntry(key);
  }

  public K floorKey(K key) {
    return delegate.ceilingKey(key);
  }

  public Entry<K, V> ceilingEntry(K key) {
    return delegate.floorEntry(key);
  }

  public K ceilingKey(K key) {
    return delegate.floorKey(key);
  }

  public Entry<K, V> higherEntry(K key) {
    return delegate.lowerEntry(key);
  }

  public K higherKey(K key) {
    return delegate.lowerKey(key);
  }

  public Entry<K, V> firstEntry() {
    return delegate.lastEntry();
  }

  public K firstKey() {
    return delegate.lastKey();
  }

  public Entry<K, V> lastEntry() {
    return delegate.firstEntry();
  }

  public K lastKey() {
    return delegate.firstKey();
  }

  public Entry<K, V> pollFirstEntry() {
    // Removes through the delegate, so polling the first entry here takes the delegate's largest
    // key.
    return delegate.pollLastEntry();
  }

  public Entry<K, V> pollLastEntry() {
    return delegate.pollFirstEntry();
  }

  public FluentNavigableMap<K, V> createDescendingMapView() {
    return delegate; // the reverse of a reversed view is the original map.
  }

  public IterableNavigableSet<K> descendingKeySet2() {
    return new KeySet<K>(this);
  }

  public IterableNavigableSet<K> keySet2() {
    return delegate.descendingKeySet2();
  }

  public FluentNavigableMap<K, V> subMapRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
    // Bounds and inclusivity trade places: over keys 1 to 5, subMapRange(4, true, 2, false) asks
    // the delegate for 2 exclusive to 4 inclusive, giving 3 and 4, seen here as 4, 3.
    return new UnmodifiableNavigableMap<K, V>(delegate.subMapRange(toKey, toInclusive, fromKey, fromInclusive));
  }

  public FluentNavigableMap<K, V> headMapInclusive(K toKey, boolean inclusive) {
    // A head in reversed order holds the larger keys, so it is a tail of the delegate:
    // headMapInclusive(3, true) over 5, 4, 3, 2, 1 gives 5, 4, 3.
    return new UnmodifiableNavigableMap<K, V>(delegate.tailMapInclusive(toKey, inclusive));
  }

  public FluentNavigableMap<K, V> tailMapInclusive(K fromKey, boolean inclusive) {
    return new UnmodifiableNavigableMap<K, V>(delegate.headMapInclusive(fromKey, inclusive));
  }

  public FluentNavigableMap<K, V> subRange(K fromKey, K toKey) {
    // Includes fromKey and excludes toKey, both taken in this view's order.
    return subMapRange(fromKey, true, toKey, false);
  }

  public FluentNavigableMap<K, V> headMapExclusive(K toKey) {
    return headMapInclusive(toKey, false);
  }

  public FluentNavigableMap<K, V> tailMapExclusive(K fromKey) {
    // Passes true, so the returned view includes fromKey.
    return tailMapInclusive(fromKey, true);
  }

  // Bridges from the generic interface methods to the typed implementations above.

  @SuppressWarnings("unchecked")
  @Override
  public Set keySet() {
    return navigableKeySet2();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public FluentMap withAll(Map m) {
    return withAll2(m);
  }

  @SuppressWarnings("unchecked")
  @Override
  public FluentMap without(Object key) {
    // The cast to K is unchecked under erasure, so a key of the wrong type is not caught here,
    // only where the delegate uses it.
    return without2((K) key);
  }

  @SuppressWarnings("unchecked")
  @Override
  public FluentMap with(Object key, Object value) {
    return with2((K) key, (V) value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView tailMap2(Object fromKey) {
    return tailMapExclusive((K) fromKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView headMap2(Object toKey) {
    return headMapExclusive((K) toKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView subMap2(Object fromKey, Object toKey) {
    return subRange((K) fromKey, (K) toKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView tailMap3(Object fromKey, boolean inclusive) {
    return tailMapInclusive((K) fromKey, inclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView headMap3(Object toKey, boolean inclusive) {
    return headMapInclusive((K) toKey, inclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView subMap3(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    return subMapRange((K) fromKey, fromInclusive, (K) toKey, toInclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableView descendingMap2() {
    return createDescendingMapView();
  }

  @SuppressWarnings("unchecked")
  @Override
  public SortedMap tailMap(Object fromKey) {
    return tailMapExclusive((K) fromKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public SortedMap headMap(Object toKey) {
    return headMapExclusive((K) toKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public SortedMap subMap(Object fromKey, Object toKey) {
    return subRange((K) fromKey, (K) toKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableMap tailMap(Object fromKey, boolean inclusive) {
    return tailMapInclusive((K) fromKey, inclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableMap headMap(Object toKey, boolean inclusive) {
    return headMapInclusive((K) toKey, inclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableMap subMap(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    return subMapRange((K) fromKey, fromInclusive, (K) toKey, toInclusive);
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableSet descendingKeySet() {
    return keySet2();
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableSet navigableKeySet() {
    return descendingKeySet2();
  }

  @SuppressWarnings("unchecked")
  @Override
  public NavigableMap descendingMap() {
    // The descending map of this view is the delegate itself, not a new wrapper.
    return createDescendingMapView();
  }
}
