package com.minetra.core.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * A concurrent map implementation which has copy-on-write semantics.
 * 
 * @param <K>
 *          type of keys in this {@link Map}.
 * @param <V>
 *          type of values in this {@link Map}.
 */
public class CopyOnWriteMap<K, V> implements Map<K, V> {
  private transient final ReentrantLock lock = new ReentrantLock();

  /**
   * Locked writers build a complete copy before assigning it here. The volatile write lets
   * lock-free readers see either the old or the new map, each fully built.
   */
  private transient volatile Map<K, V> map;

  /**
   * Null selects HashMap backing. Otherwise a TreeMap ordered by this comparator is used, and the
   * comparator is reused for every copy.
   */
  private final Comparator<K> comparator;

  private Map<K, V> getMap() {
    return map;
  }

  private void setMap(Map<K, V> backing) {
    map = backing;
  }


  /**
   * Create a map with copy-on-write semantics. It uses {@link HashMap} as backing store.
   */
  public CopyOnWriteMap() {
    this(null);
  }

  /**
   * Create a map with copy-on-write semantics. With given comparator, a {@link TreeMap} will be used as backing
   * store, with given null as backing store {@link HashMap} will be used.
   * 
   * @see #CopyOnWriteMap()
   * 
   * @param comparator
   *          the comparator used for ordering the keys.
   */
  public CopyOnWriteMap(Comparator<K> comparator) {
    this.comparator = comparator;
    setMap(createBackingMap(comparator));
  }

  private static <K, V> Map<K, V> createBackingMap(Comparator<K> comparator) {
    return comparator == null ? new HashMap<K, V>() : new TreeMap<K, V>(comparator);
  }

  private static <K, V> Map<K, V> copyBackingMap(Map<K, V> map, Comparator<K> comparator) {
    if (comparator == null) {
      return new HashMap<K, V>(map);
    } else {
      // new TreeMap(Map) would use natural ordering for a plain Map, so the comparator is set
      // first and the entries are added afterwards.
      TreeMap<K, V> sorted = new TreeMap<K, V>(comparator);
      sorted.putAll(map);
      return sorted;
    }
  }

  /**
   * This method and the other non-modifying methods do not lock; they read the current backing map through the
   * volatile field and operate on it.
   * 
   * { @inheritDoc }
   */
  public int size() {
    return getMap().size();
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public boolean isEmpty() {
    return getMap().isEmpty();
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public boolean containsKey(Object key) {
    return getMap().containsKey(key);
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public boolean containsValue(Object value) {
    return getMap().containsValue(value);
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public V get(Object key) {
    return getMap().get(key);
  }

  /**
   * Here, we have an example of copy-on-write semantics. A new backing map is created and the key-value association is
   * added, then the new map is swapped for the current backing map, using volatile reads and writes. Note that locking
   * is used here to ensure multiple put operations behave atomically on a single CopyOnWriteMap.
   * 
   * { @inheritDoc }
   */
  public V put(K key, V val) {
    lock.lock();
    try {
      Map<K, V> m = getMap();
      // Every put copies the whole map, so each write costs time proportional to the map size,
      // while reads stay lock-free.
      Map<K, V> newMap = copyBackingMap(m, comparator);
      V oldVal = newMap.put(key, val); // perform the operation on an unmodified copy.
      setMap(newMap);
      return oldVal;
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Puts the key-value association in the same way as {@link #put(Object, Object)}.
   */
  public V putUnlocked(K key, V val) {
	      return put(key, val);
  }

  /**
   * Here, we have an example of copy-on-write semantics. A new backing map is created and the key is removed from it,
   * then the new map is swapped for the current backing map, using volatile reads and writes. Locking ensures
   * modifications behave atomically on a single CopyOnWriteMap.
   * 
   * { @inheritDoc }
   */
  public V remove(Object key) {
    lock.lock();
    try {
      Map<K, V> m = getMap();
      // When the key is absent, this returns without copying or replacing the map.
      if (!m.containsKey(key))
        return null;
      Map<K, V> newMap = copyBackingMap(m, comparator);
      V oldVal = newMap.remove(key);
      setMap(newMap);
      return oldVal;
    } finally {
      lock.unlock();
    }
  }

  /**
   * See {@link #put(Object, Object)} for some comments on implementation.
   * 
   * { @inheritDoc }
   */
  public void putAll(Map<? extends K, ? extends V> t) {
    lock.lock();
    try {
      Map<K, V> m = getMap();
      Map<K, V> newMap = copyBackingMap(m, comparator);
      newMap.putAll(t); // perform the operation on an unmodified copy.
      setMap(newMap);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Here, we have an example of copy-on-write semantics. A new backing map is created and set as new backing store.
   * Note that locking is used here to ensure multiple operations behave atomically together.
   * 
   * { @inheritDoc }
   */
  public void clear() {
    lock.lock();
    try {
      // Replaces the map with a fresh empty one. Readers still holding the old map keep their
      // snapshot.
      setMap(createBackingMap(comparator));
    } finally {
      lock.unlock();
    }
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public Set<K> keySet() {
    Map<K, V> m = getMap();
    // The view is of the map current at this call. Later locked writes install a new map and are
    // not seen through it.
    return Collections.<K> unmodifiableSet(m.keySet());
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public Collection<V> values() {
    Map<K, V> m = getMap();
    return Collections.<V> unmodifiableCollection(m.values());
  }

  /**
   * See comments in {@link #size()}
   * 
   * { @inheritDoc }
   */
  public Set<Entry<K, V>> entrySet() {
    Map<K, V> m = getMap();
    return Collections.<Entry<K, V>> unmodifiableSet(m.entrySet());
  }

}
