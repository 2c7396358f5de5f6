package com.minetra.core.util;

import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * A persistent ordered tree map. Insertions and deletions yield a new tree (sharing structure
 * with the old one).
 * This immutable tree is a balanced binary search tree, in this implementation a red-black tree.
 */
public abstract class PersistentTreeMap<K extends Comparable<? super K>,V>
  extends AbstractMap<K,V>
  implements PersistentNavigableMap<K,V>
{
  // works with comparables
  @Override
  public final Comparator<? super K> comparator() {
    // A null comparator means keys are ordered by their own compareTo, as the NavigableMap
    // contract defines.
    return null;
  }

  /** Returns the empty map. */
  final PersistentTreeMap<K,V> empty() {
    // Every empty tree is the one shared EMPTY instance, so code can test for it with != as well
    // as with isEmpty().
    return PersistentTreeMap.emptyMap();
  }
  
  /**
   * Yields entries in ascending key order; entrySet() of a Branch iterates through this.
   */
  abstract Iterator<Entry<K,V>> entryIterator();
  abstract Iterator<Entry<K,V>> descendingEntryIterator();
  
  // Nodes

  abstract boolean isRed();
  /**
   * Only valid on a non-empty node; the empty node throws, so callers check isEmpty() or isRed()
   * first.
   */
  abstract Node2<K,V> asNode();

  // Modification

  @Override
  public abstract PersistentTreeMap<K,V> insert(K thatKey, V thatValue);

  /**
   * Returns a Map with a mapping for the given key added. If a mapping for the same key
   * already exists in this map, the given mapping replaces it.
   * @param thatKey the key of the mapping to be inserted.
   * @param thatValue the value of the mapping to be inserted.
   * @return a new Map equal to this one but with a mapping for the given values added.
   */
  abstract Node2<K,V> insertNode(K thatKey, V thatValue);

  /**
   * Only a black root or the empty map accepts removal; red nodes throw, since they only exist
   * below a black root.
   */
  @Override
  public abstract PersistentTreeMap<K,V> removeKey(K k);

  /**
   * Returns a map derived from this one but with the mapping of the given key removed.
   * If there was no mapping for the given key then this map is returned.
   * @param thatKey the key of the mapping to be removed from the tree.
   * @return a map with all the mappings of this one but without the given key.
   */
  abstract PersistentTreeMap<K,V> removeNode(K thatKey);

  /**
   * Folds insert() over the entries; for an empty argument this map itself is returned. Because
   * each step calls insert(), this must be the empty map or a black root.
   */
  public PersistentTreeMap<K,V> insertAll(Map<? extends K,? extends V> map) {
    PersistentTreeMap<K,V> result = this;
    for(Map.Entry<? extends K,? extends V> e: map.entrySet()) {
      result = result.insert(e.getKey(), e.getValue());
    }
    return result;
  }

  @Override
  public final K lowerKey(K key) {
    Map.Entry<K,V> e = lowerEntry(key);
    return e == null ? null : e.getKey();
  }

  @Override
  public final K floorKey(K key) {
    Map.Entry<K,V> e = floorEntry(key);
    return e == null ? null : e.getKey();
  }

  @Override
  public final K ceilingKey(K key) {
    Map.Entry<K,V> e = ceilingEntry(key);
    return e == null ? null : e.getKey();
  }

  @Override
  public final K higherKey(K key) {
    Map.Entry<K,V> e = higherEntry(key);
    return e == null ? null : e.getKey();
  }

  @Override
  public final K firstKey() {
    // On an empty map this and the other key accessors return null instead of throwing.
    Map.Entry<K,V> e = firstEntry();
    return e == null ? null : e.getKey();
  }

  @Override
  public final K lastKey() {
    Map.Entry<K,V> e = lastEntry();
    return e == null ? null : e.getKey();
  }

  @Override
  public final Entry<K,V> pollFirstEntry() {
    // The map never changes in place, so removal has to go through removeKey.
    throw new UnsupportedOperationException();
  }

  @Override
  public final Entry<K,V> pollLastEntry() {
    throw new UnsupportedOperationException();
  }

  // Map (remaining) implementations

  @Override
  public final PersistentNavigableMap<K,V> descendingMap() {
    return new DescendingMap<K,V>(this);
  }

  @Override
  public final NavigableSetView<K> keySet() {
    return this.navigableKeySet();
  }

  @Override
  public final NavigableSetView<K> navigableKeySet() {
    return new NavigableKeySetView<K>(this);
  }

  @Override
  public NavigableSetView<K> descendingKeySet() {
    return ((NavigableMapView) descendingMap()).keySet();
  }
  
  @Override
  public final PersistentNavigableMap<K, V> subMap(K fromKey, K toKey) {
    // Half-open range: fromKey is included and toKey is excluded, as in SortedMap.
    return subView(fromKey, true, toKey, false);
  }

  @Override
  public final PersistentNavigableMap<K, V> headMap(K toKey) {
    return headView(toKey, false);
  }

  @Override
  public final PersistentNavigableMap<K, V> tailMap(K fromKey) {
    return tailView(fromKey, true);
  }
  
  // Nodes. Nodes (including the empty one) are just maps, with set semantics for the entry set
  // and the key set.

  private static final class EmptyNode<K extends Comparable<? super K>,V>
    extends PersistentTreeMap
  {
    @Override
    public int size() {
      return 0;
    }

    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public boolean containsValue(Object value) {
      return false;
    }

    @Override
    public boolean containsKey(Object key) {
      return false;
    }

    @Override
    public V get(Object key) {
      return null;
    }

    @Override
    public Set<Entry<K,V>> entrySet() {
      return Collections.emptySet();
    }

    @Override
    public Set<Entry<K, V>> descendingEntrySet() {
      return entrySet();
    }

    @Override
    Iterator<Entry<K, V>> entryIterator() {
      return entrySet().iterator();
    }

    @Override
    Iterator<Entry<K, V>> descendingEntryIterator() {
      return entryIterator();
    }

    @Override
    boolean isRed() {
      return false;
    }

    @Override
    Node2<K,V> asNode() {
      // The empty node has no key or value to hand out as a node.
      throw new UnsupportedOperationException();
    }

    @Override
    public PersistentTreeMap insert(Comparable thatKey, Object thatValue) {
      // A tree with one mapping is its own root, and roots are black.
      return new BlackLeaf(thatKey, thatValue);
    }

    @Override
    Node2 insertNode(Comparable thatKey, Object thatValue) {
      // A fresh leaf below a parent starts red, so the parent's black count is unchanged. A
      // red-red pair that this may create is resolved by the black grandparent.
      return new RedLeaf(thatKey, thatValue);
    }

    @Override
    public PersistentTreeMap removeKey(Comparable key) {
      return this;
    }

    @Override
    PersistentTreeMap removeNode(Comparable thatKey) {
      return this;
    }
    
    // NavigableMap methods
    
    public Map.Entry<K,V> lowerEntry(K key) {
      return null;
    }

    public Map.Entry<K,V> floorEntry(K key) {
      return null;
    }

    public Map.Entry<K,V> ceilingEntry(K key) {
      return null;
    }

    public Map.Entry<K,V> higherEntry(K key) {
      return null;
    }

    @Override
    public Entry<K, V> firstEntry() {
      return null;
    }

    @Override
    public Entry<K, V> lastEntry() {
      return null;
    }
    
    public PersistentNavigableMap<K,V> subView(K fromKey, boolean fromInclusive,
      K toKey, boolean toInclusive)
    {
      // Any range of the empty map is empty, so the shared empty instance is returned.
      return this;
    }

    public PersistentNavigableMap<K,V> headView(K toKey, boolean inclusive) {
      return this;
    }

    public PersistentNavigableMap<K,V> tailView(K fromKey, boolean inclusive) {
      return this;
    }

    // Overloads taking Object, delegating to the typed methods.

    @Override public PersistentNavigableMap tailView(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public PersistentNavigableMap headView(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public PersistentNavigableMap subView(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) { return subView((K)fromKey, fromInclusive, (K)toKey, toInclusive); }
    @Override public PersistentNavigableMap removeKey(Object key) { return removeKey((K)key); }
    @Override public PersistentNavigableMap insert(Object key, Object value) { return insert((K)key, (V)value); }
    @Override public SortedMap tailMap(Object fromKey) { return super.tailMap((K)fromKey); }
    @Override public SortedMap headMap(Object toKey) { return super.headMap((K)toKey); }
    @Override public SortedMap subMap(Object fromKey, Object toKey) { return super.subMap((K)fromKey, (K)toKey); }
    @Override public NavigableMap tailMap(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public NavigableMap headMap(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public NavigableMap subMap(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) { return subView((K)fromKey, fromInclusive, (K)toKey, toInclusive); }
    @Override public Object higherKey(Object key) { return super.higherKey((K)key); }
    @Override public Map.Entry higherEntry(Object key) { return higherEntry((K)key); }
    @Override public Object ceilingKey(Object key) { return super.ceilingKey((K)key); }
    @Override public Map.Entry ceilingEntry(Object key) { return ceilingEntry((K)key); }
    @Override public Object floorKey(Object key) { return super.floorKey((K)key); }
    @Override public Map.Entry floorEntry(Object key) { return floorEntry((K)key); }
    @Override public Object lowerKey(Object key) { return super.lowerKey((K)key); }
    @Override public Map.Entry lowerEntry(Object key) { return lowerEntry((K)key); }
  }

  // Non-empty nodes. Children are never null; an absent child is the empty node.
  // The red-black invariant guarantees that the empty node is always black.

  private static abstract class Node2<K extends Comparable<? super K>,V>
    extends PersistentTreeMap implements Map.Entry<K,V>
  {
    /**
     * Key and value never change after construction. Recolouring or replacing a value always
     * builds a new node.
     */
    final K key;
    final V value;

    private Node2(K key, V value) {
      this.key = key;
      this.value = value;
    }

    // tree methods

    @Override
    public final boolean isEmpty() {
      return false;
    }
    
    @Override
    public final K getKey() {
      return key;
    }

    @Override
    public final V getValue() {
      return value;
    }

    @Override
    public final V setValue(V thatValue) {
      throw new UnsupportedOperationException();
    }
    
    // node methods

    @Override
    final Node2<K,V> asNode() {
      return this;
    }

    abstract PersistentTreeMap<K,V> left();

    abstract PersistentTreeMap<K,V> right();

    // utility methods

    /** Returns a negative integer, zero, or a positive integer if the given key is "less than",
     * "equal to", or "greater than" the current key, respectively. */
    final int compareKey(K thatKey) {
      // Worked example: with this key 5, compareKey(7) > 0 and compareKey(3) < 0. A positive
      // result therefore means the search continues in the right subtree.
      return thatKey.compareTo(key);
    }

    final boolean valueEquals(Object thatValue) {
      // Null-safe. Reinserting an equal value then returns the same instance, and the identity
      // checks higher up rely on that.
      return (value == null) ? (thatValue == null) : value.equals(thatValue);
    }

    final MinetraException rootNotBlackException() {
      return new MinetraException(2,
        "Root must always be black");
    }
    
    /**
     * Returns the view between the given keys, each bound inclusive or exclusive as requested,
     * by taking the tail view and then its head view.
     */
    public final PersistentNavigableMap<K,V> subView(K fromKey, boolean fromInclusive,
      K toKey, boolean toInclusive)
    {
      // Both steps return fresh trees or shared nodes. Neither is a live view backed by this map.
      return tailView(fromKey, fromInclusive).headView(toKey, toInclusive);
    }

    // Overloads taking Object, delegating to the typed methods.

    @Override public PersistentNavigableMap subView(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) { return subView((K)fromKey, fromInclusive, (K)toKey, toInclusive); }
    @Override public PersistentNavigableMap removeKey(Object key) { return removeKey((K)key); }
    @Override public PersistentNavigableMap insert(Object key, Object value) { return insert((K)key, (V)value); }
    @Override public SortedMap tailMap(Object fromKey) { return super.tailMap((K)fromKey); }
    @Override public SortedMap headMap(Object toKey) { return super.headMap((K)toKey); }
    @Override public SortedMap subMap(Object fromKey, Object toKey) { return super.subMap((K)fromKey, (K)toKey); }
    @Override public NavigableMap subMap(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) { return subView((K)fromKey, fromInclusive, (K)toKey, toInclusive); }
    @Override public Object higherKey(Object key) { return super.higherKey((K)key); }
    @Override public Object ceilingKey(Object key) { return super.ceilingKey((K)key); }
    @Override public Object floorKey(Object key) { return super.floorKey((K)key); }
    @Override public Object lowerKey(Object key) { return super.lowerKey((K)key); }
  }

  // Map with exactly one entry.

  private static abstract class SingletonNode<K extends Comparable<? super K>,V>
    extends Node2<K,V>
  {
    private SingletonNode(K key, V value) {
      super(key, value);
    }

    // node methods

    @Override
    public final int size() {
      return 1;
    }
    
    @Override
    public final boolean containsKey(Object thatKey) {
      // Leaves match with equals while branches match with compareTo, so keys are expected to have
      // a compareTo that agrees with equals.
      return key.equals(thatKey);
    }

    @Override
    public final V get(Object thatKey) {
      if(key.equals(thatKey)) {
        return value;
      } else {
        return null;
      }
    }

    @Override
    final PersistentTreeMap<K,V> left() {
      return empty();
    }

    @Override
    final PersistentTreeMap<K,V> right() {
      return empty();
    }
    
    @Override
    public final Set<Entry<K,V>> entrySet() {
      // The node is itself the only entry.
      return Collections.singleton((Entry<K,V>) this);
    }

    @Override
    public final Set<Entry<K, V>> descendingEntrySet() {
      return entrySet();
    }

    @Override
    final Iterator<Entry<K, V>> entryIterator() {
      return new AbstractIterableIterator<Entry<K, V>>() {
        private boolean done;
        
        @Override
        public boolean hasNext() {
          return !done;
        }

        @Override
        public Entry<K, V> next() {
          // Single-shot: after the one entry has been returned, next() throws.
          if(done) {
            throw new NoSuchElementException();
          }
          done = true;
          return SingletonNode.this;
        }
      };
    }

    @Override
    final Iterator<Entry<K, V>> descendingEntryIterator() {
      return entryIterator();
    }
    
    @Override
    final PersistentTreeMap removeNode(Comparable thatKey) {
      if(key.equals(thatKey)) {
        return empty();
      } else {
        return this;
      }
    }

    // NavigableMap methods

    public final Entry<K, V> lowerEntry(K thatKey) {
      // Worked example: for a leaf with key 5, lowerEntry(7) returns the leaf, and lowerEntry(5)
      // and lowerEntry(3) return null.
      return (compareKey(thatKey) > 0) ? this : null;
    }

    public final Entry<K, V> floorEntry(K thatKey) {
      return (compareKey(thatKey) >= 0) ? this : null;
    }

    public final Entry<K, V> ceilingEntry(K thatKey) {
      return (compareKey(thatKey) <= 0) ? this : null;
    }

    public final Entry<K, V> higherEntry(K thatKey) {
      return (compareKey(thatKey) < 0) ? this : null;
    }

    @Override
    public Entry<K, V> firstEntry() {
      return this;
    }

    @Override
    public Entry<K, V> lastEntry() {
      return this;
    }

    public final PersistentNavigableMap<K,V> headView(K toKey, boolean inclusive) {
      int cmp = compareKey(toKey);
      // Inclusive keeps the leaf when toKey >= key, exclusive only when toKey > key.
      return ((inclusive) ? cmp >= 0 : cmp > 0) ? this : empty();
    }

    public final PersistentNavigableMap<K,V> tailView(K fromKey, boolean inclusive) {
      int cmp = compareKey(fromKey);
      return ((inclusive) ? cmp <= 0 : cmp < 0) ? this : empty();
    }

    // Overloads taking Object, delegating to the typed methods.

    @Override public PersistentNavigableMap tailView(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public PersistentNavigableMap headView(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public NavigableMap tailMap(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public NavigableMap headMap(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public Map.Entry higherEntry(Object key) { return higherEntry((K)key); }
    @Override public Map.Entry ceilingEntry(Object key) { return ceilingEntry((K)key); }
    @Override public Map.Entry floorEntry(Object key) { return floorEntry((K)key); }
    @Override public Map.Entry lowerEntry(Object key) { return lowerEntry((K)key); }
  }

  private static final class BlackLeaf<K extends Comparable<? super K>,V>
    extends SingletonNode<K,V>
  {
    private BlackLeaf(K key, V value) {
      super(key, value);
    }

    private BlackLeaf(Node2<K,V> node) {
      this(node.key, node.value);
    }

    @Override
    boolean isRed() {
      return false;
    }

    @Override
    public PersistentTreeMap<K,V> insert(K thatKey, V thatValue) {
      return insertNode(thatKey, thatValue);
    }

    /**
     * Returns the tree resulting from inserting the given (non-null) key,value mapping into this
     * (non-empty) tree.
     * @param thatKey the key of the mapping to be inserted.
     * @param thatValue the value of the mapping to be inserted.
     * @return a new Map equal to this one but with a mapping for the given values added.
     */
    @Override
    Node2<K,V> insertNode(K thatKey, V thatValue) {
      // insertions below black nodes always produce black trees
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        if(valueEquals(thatValue)) {
          return this;
        } else {
          // Same key, new value: the color stays black and no rebalancing is needed.
          return new BlackLeaf<K,V>(key, thatValue);
        }
      } else {
        // insertion descends to smaller nodes
        SingletonNode<K,V> newLeaf = new RedLeaf<K,V>(thatKey, thatValue);
        // A key greater than this one becomes the right child. The new leaf is red, so the black
        // count of both paths stays one.
        if(cmp >= 0) {
          return new BlackBranch<K,V>(this, empty(), newLeaf);
        } else {
          return new BlackBranch<K,V>(this, newLeaf, empty());
        }
      }
    }

    @Override
    public PersistentTreeMap<K,V> removeKey(K thatKey) {
      return removeNode(thatKey);
    }
  }

  private static final class RedLeaf<K extends Comparable<? super K>,V>
    extends SingletonNode<K,V>
  {
    private RedLeaf(K key, V value) {
      super(key, value);
    }

    private RedLeaf(Node2<K,V> node) {
      this(node.key, node.value);
    }

    @Override
    boolean isRed() {
      return true;
    }

    @Override
    public PersistentTreeMap<K,V> insert(K thatKey, V thatValue) {
      // Public insertion starts at the root, and a red node is never a root.
      throw rootNotBlackException();
    }

    @Override
    Node2<K,V> insertNode(K thatKey, V thatValue) {
      // insertion is never at the root
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        if(valueEquals(thatValue)) {
          return this;
        } else {
          return new RedLeaf<K,V>(key, thatValue);
        }
      } else {
        // insertion descends to smaller nodes
        SingletonNode<K,V> newLeaf = new RedLeaf<K,V>(thatKey, thatValue);
        // This can leave a red child under this red leaf. The black node above fixes that in
        // BlackBranch.insertNode.
        if(cmp >= 0) {
          return new RedBranch<K,V>(this, empty(), newLeaf);
        } else {
          return new RedBranch<K,V>(this, newLeaf, empty());
        }
      }
    }

    @Override
    public PersistentTreeMap<K,V> removeKey(K thatKey) {
      throw rootNotBlackException();
    }
  }

  private static abstract class Branch<K extends Comparable<? super K>,V>
    extends Node2<K,V>
  {
    private final PersistentTreeMap<K,V> leftChild, rightChild;

    private Branch(K key, V value, PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right) {
      super(key, value);
      // A node with two empty children must be a leaf. makeBlack and makeRed choose the leaf class
      // in that case.
      assert (left != empty()) || (right != empty());
      leftChild = left;
      rightChild = right;
    }

    // node methods

    @Override
    public final int size() {
      // Computed by a walk over the whole subtree on every call; the size is not stored.
      return left().size() + 1 + right().size();
    }

    @Override
    public final boolean containsKey(Object object) {
      // A null key throws NullPointerException in compareKey. An object that is not Comparable
      // fails with ClassCastException.
      K thatKey = castKey(object);
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        return true;
      } else {
        return childFor(cmp).containsKey(thatKey);
      }
    }

    @Override
    public final V get(Object object) {
      K thatKey = castKey(object);
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        return value;
      } else {
        return childFor(cmp).get(thatKey);
      }
    }

    private K castKey(Object object) {
      return (K) object; // unchecked!
    }

    private PersistentTreeMap<K,V> blackRoot(PersistentTreeMap<K,V> tree) {
      if(tree.isRed()) {
        return blacken(tree);
      }
      return tree;
    }

    final PersistentTreeMap<K,V> childFor(int cmp) {
      // Zero maps to the right child, but every caller in this class handles equality before
      // calling.
      return (cmp >= 0) ? right() : left();
    }

    @Override
    final PersistentTreeMap<K,V> left() {
      return leftChild;
    }

    @Override
    final PersistentTreeMap<K,V> right() {
      return rightChild;
    }
    
    // Map interface
    
    @Override
    public final Set<Entry<K,V>> entrySet() {
      return new EntrySetView() {
        @Override
        public Iterator iterator() {
          return entryIterator();
        }
      };
    }

    @Override
    public Set<Entry<K, V>> descendingEntrySet() {
      return new EntrySetView() {
        @Override
        public Iterator iterator() {
          return descendingEntryIterator();
        }
      };
    }
    
    @Override
    final Iterator<Entry<K, V>> entryIterator() {
      return new AbstractIterableIterator<Entry<K,V>>() {
        private boolean done;
        // In-order walk: the left subtree first, then this node, then the right subtree.
        private Iterator<Entry<K,V>> current = left().entryIterator();
        
        @Override
        public boolean hasNext() {
          // While the left side is not finished, this node itself is still pending, so there is
          // always a next entry.
          return done ? current.hasNext() : true;
        }

        @Override
        public Entry<K, V> next() {
          if(done) {
            return current.next();
          } else {
            if(current.hasNext()) {
              return current.next();
            } else {
              done = true;
              current = right().entryIterator();
              return Branch.this;
            }
          }
        }
      };
    }

    @Override
    final Iterator<Entry<K, V>> descendingEntryIterator() {
      return new AbstractIterableIterator<Entry<K,V>>() {
        private boolean done;
        // Mirror of entryIterator: the right subtree, then this node, then the left subtree.
        private Iterator<Entry<K,V>> current = right().descendingEntryIterator();
        
        @Override
        public boolean hasNext() {
          return done ? current.hasNext() : true;
        }

        @Override
        public Entry<K, V> next() {
          if(done) {
            return current.next();
          } else {
            if(current.hasNext()) {
              return current.next();
            } else {
              done = true;
              current = left().descendingEntryIterator();
              return Branch.this;
            }
          }
        }
      };
    }

    @Override
    final PersistentTreeMap removeNode(Comparable thatKey) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        // Removing this node joins its two subtrees. All left keys precede all right keys, so
        // merge keeps the order.
        return merge(left(), right());
      } else {
        PersistentTreeMap<K,V> oldChild = childFor(cmp);
        PersistentTreeMap<K,V> newChild = oldChild.removeNode(thatKey);
        // Identity works because removeNode returns the same instance when the key is absent.
        if(newChild == oldChild) {
          // short circuit: there was no key to be removed
          return this;
        } else {
          if(cmp >= 0) {
            // A subtree removed from a red child is rebuilt red without rebalancing. A black child
            // may have lost a black level, so balanceRight or balanceLeft restores the black
            // counts.
            if(oldChild.isRed()) {
              return makeRed(this, left(), newChild);
            } else {
              return balanceRight(this, left(), newChild);
            }
          } else {
            if(oldChild.isRed()) {
              return makeRed(this, newChild, right());
            } else {
              return balanceLeft(this, newChild, right());
            }
          }
        }
      }
    }

    // NavigableMap methods
    
    public final Entry<K, V> lowerEntry(K thatKey) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        PersistentTreeMap<K,V> child = left();
        // With an equal key, the lower entry is the greatest entry of the left subtree. For an
        // empty left subtree that is null.
        return (child == null) ? null : child.lastEntry();
      } else {
        PersistentTreeMap<K,V> child = childFor(cmp);
        Entry<K,V> e = child.lowerEntry(thatKey);
        if(e != null) {
          return e;
        } else {
          // Worked example: for root 4 with a left child 2 and a right child 6, lowerEntry(5)
          // searches right, finds nothing below 5 there, and returns 4.
          return (cmp > 0) ? this : null;
        }
      }
    }

    public final Entry<K, V> floorEntry(K thatKey) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        return this;
      } else {
        PersistentTreeMap<K,V> child = childFor(cmp);
        Entry<K,V> e = child.floorEntry(thatKey);
        if(e != null) {
          return e;
        } else {
          return (cmp > 0) ? this : null;
        }
      }
    }

    public final Entry<K, V> ceilingEntry(K thatKey) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        return this;
      } else {
        PersistentTreeMap<K,V> child = childFor(cmp);
        Entry<K,V> e = child.ceilingEntry(thatKey);
        if(e != null) {
          return e;
        } else {
          // If the search went left and found no ceiling there, this node is the smallest key
          // above it.
          return (cmp < 0) ? this : null;
        }
      }
    }

    public final Entry<K, V> higherEntry(K thatKey) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        PersistentTreeMap<K,V> child = right();
        return (child == null) ? null : child.firstEntry();
      } else {
        PersistentTreeMap<K,V> child = childFor(cmp);
        Entry<K,V> e = child.higherEntry(thatKey);
        if(e != null) {
          return e;
        } else {
          return (cmp < 0) ? this : null;
        }
      }
    }

    @Override
    public final Entry<K, V> firstEntry() {
      PersistentTreeMap<K,V> child = left();
      // An empty left child makes this node the minimum of its subtree.
      return (child == null || child.isEmpty()) ? this : child.firstEntry();
    }

    @Override
    public final Entry<K, V> lastEntry() {
      PersistentTreeMap<K,V> child = right();
      return (child == null || child.isEmpty()) ? this : child.lastEntry();
    }
    
    public final PersistentNavigableMap<K,V> headView(K toKey, boolean inclusive) {
      int cmp = compareKey(toKey);
      if(cmp < 0) {
        return blackRoot(left()).headView(toKey, inclusive);
      } else {
        PersistentTreeMap<K,V> result = blackRoot(left()).insertAll(right().headView(toKey, inclusive));
        if((cmp > 0) || inclusive) {
          result = result.insert(key, value);
        }
        return result;
      }
    }

    public final PersistentNavigableMap<K,V> tailView(K fromKey, boolean inclusive) {
      int cmp = compareKey(fromKey);
      if(cmp > 0) {
        return blackRoot(right()).tailView(fromKey, inclusive);
      } else {
        PersistentTreeMap<K,V> result = blackRoot(right()).insertAll(left().tailView(fromKey, inclusive));
        if((cmp < 0) || inclusive) {
          result = result.insert(key, value);
        }
        return result;
      }
    }

    // Overloads taking Object, delegating to the typed methods.

    @Override public PersistentNavigableMap tailView(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public PersistentNavigableMap headView(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public NavigableMap tailMap(Object fromKey, boolean inclusive) { return tailView((K)fromKey, inclusive); }
    @Override public NavigableMap headMap(Object toKey, boolean inclusive) { return headView((K)toKey, inclusive); }
    @Override public Map.Entry higherEntry(Object key) { return higherEntry((K)key); }
    @Override public Map.Entry ceilingEntry(Object key) { return ceilingEntry((K)key); }
    @Override public Map.Entry floorEntry(Object key) { return floorEntry((K)key); }
    @Override public Map.Entry lowerEntry(Object key) { return lowerEntry((K)key); }

    // Set view for entries based on node methods
    
    private abstract class EntrySetView extends AbstractSet<Entry<K,V>> {
      @Override
      public int size() {
        return Branch.this.size();
      }

      @Override
      public boolean isEmpty() {
        // A branch always holds at least its own entry.
        return false;
      }
    }
  }

  private static final class BlackBranch<K extends Comparable<? super K>,V>
    extends Branch<K,V>
  {
    private BlackBranch(K key, V value, PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right) {
      super(key, value, left, right);
    }

    private BlackBranch(Node2<K,V> node, PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right) {
      this(node.key, node.value, left, right);
    }

    @Override
    boolean isRed() {
      return false;
    }

    @Override
    public PersistentTreeMap<K,V> insert(K thatKey, V thatValue) {
      Node2<K,V> newRoot = insertNode(thatKey, thatValue);
      // Blackening the root adds one black to every path alike, so the black counts stay equal.
      if(newRoot.isRed()) {
        // since roots must be black, re-create the red root as a black one with the same children
        return new BlackBranch<K,V>(newRoot, newRoot.left(), newRoot.right());
      } else {
        return newRoot;
      }
    }

    /**
     * Returns the tree resulting from inserting the given (non-null) key,value mapping into this
     * (non-empty) tree.
     * @param thatKey the key of the mapping to be inserted.
     * @param thatValue the value of the mapping to be inserted.
     * @return a new Map equal to this one but with a mapping for the given values added.
     */
    @Override
    Node2<K,V> insertNode(K thatKey, V thatValue) {
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        if(valueEquals(thatValue)) {
          // if all you're gonna do is insert the same key you get the same tree back
          return this;
        } else {
          // insertion does not descend to smaller nodes
          return new BlackBranch<K,V>(key, thatValue, left(), right());
        }
      } else {
        // insertion descends to smaller nodes
        PersistentTreeMap<K,V> oldChild = childFor(cmp);
        Node2<K,V> newChild = oldChild.insertNode(thatKey, thatValue);
        // short circuit: nothing changed below
        if(newChild == oldChild) {
          // insertNode returns the same instance when the key already maps to an equal value, so
          // nothing is copied.
          return this;
        } else if(newChild.isRed()) {
          // if the new child node is red then balancing is required
          PersistentTreeMap<K,V> newChildLeft = newChild.left();
          PersistentTreeMap<K,V> newChildRight = newChild.right();
          boolean newChildLeftIsRed = newChildLeft.isRed();
          boolean newChildRightIsRed = newChildRight.isRed();
          // A red child with a red grandchild breaks the rule that red nodes have black children.
          // Only one grandchild can be red, because the subtree was valid before the insertion.
          if(newChildLeftIsRed || newChildRightIsRed) {
            // red invariant requires children of red nodes are always black
            assert !(newChildLeftIsRed && newChildRightIsRed);
            Node2<K,V> xNode, yNode, zNode;
            PersistentTreeMap<K,V> aTree, bTree, cTree, dTree;
            if(cmp >= 0) {
              xNode = this;
              aTree = left();
              if(newChildLeftIsRed) {
                yNode = newChildLeft.asNode();
                // Only the key and value of zNode are used below; makeBlack receives its new
                // children explicitly.
                zNode = newChild; // with old children
                bTree = yNode.left();
                cTree = yNode.right();
                dTree = newChildRight;
              } else {
                yNode = newChild;
                zNode = newChildRight.asNode();
                bTree = newChildLeft;
                cTree = zNode.left();
                dTree = zNode.right();
              }
            } else {
              zNode = this;
              dTree = this.right();
              if(newChildLeftIsRed) {
                xNode = newChildLeft.asNode();
                yNode = newChild; // with old children
                aTree = xNode.left();
                bTree = xNode.right();
                cTree = newChildRight;
              } else {
                xNode = newChild;
                yNode = newChildRight.asNode();
                aTree = newChildLeft;
                bTree = yNode.left();
                cTree = yNode.right();
              }
            }
            // In both directions the keys are ordered x < y < z and the subtrees a < b < c < d.
            // Rebuilding as red y over black x(a,b) and black z(c,d) removes the red-red pair and
            // keeps the black count of every path.
            Node2<K,V> newX = makeBlack(xNode, aTree, bTree);
            Node2<K,V> newZ = makeBlack(zNode, cTree, dTree);
            return new RedBranch<K,V>(yNode, newX, newZ);
          }
        }
        // otherwise simply just update into the tree
        if(cmp >= 0) {
          // A black child, or a red child without red children, needs no restructuring.
          return new BlackBranch<K,V>(this, left(), newChild);
        } else {
          return new BlackBranch<K,V>(this, newChild, right());
        }
      }
    }

    @Override
    public PersistentTreeMap<K,V> removeKey(K thatKey) {
      PersistentTreeMap<K,V> newRoot = removeNode(thatKey);
      // Removal can leave a red root. It is rebuilt black, which is always allowed at the root.
      if(newRoot.isRed()) {
        // re-blacken. can re-use node from newRoot
        return blacken(newRoot);
      } else {
        return newRoot;
      }
    }
  }

  private static final class RedBranch<K extends Comparable<? super K>,V>
    extends Branch<K,V>
  {
    private RedBranch(K key, V value, PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right) {
      super(key, value, left, right);
    }

    private RedBranch(Node2<K,V> node, PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right) {
      this(node.key, node.value, left, right);
    }

    @Override
    boolean isRed() {
      return true;
    }

    @Override
    public PersistentTreeMap<K,V> insert(K thatKey, V thatValue) {
      throw rootNotBlackException();
    }

    /**
     * Returns the tree resulting from inserting the given (non-null) key,value mapping into this
     * (non-empty) tree.
     * @param thatKey the key of the mapping to be inserted.
     * @param thatValue the value of the mapping to be inserted.
     * @return a new Map equal to this one but with a mapping for the given values added.
     */
    @Override
    Node2<K,V> insertNode(K thatKey, V thatValue) {
      // insertion is never at the root
      int cmp = compareKey(thatKey);
      if(cmp == 0) {
        if(valueEquals(thatValue)) {
          return this;
        } else {
          // insertion does not descend to smaller nodes
          return new RedBranch<K,V>(key, thatValue, left(), right());
        }
      } else {
        // insertion descends to smaller nodes
        PersistentTreeMap<K,V> oldChild = childFor(cmp);
        Node2<K,V> newChild = oldChild.insertNode(thatKey, thatValue);
        // A red node does not rebalance. Its black parent handles any red-red pair that this
        // produces.
        if(newChild == oldChild) {
          return this;
        } else {
          if(cmp >= 0) {
            return new RedBranch<K,V>(this, left(), newChild);
          } else {
            return new RedBranch<K,V>(this, newChild, right());
          }
        }
      }
    }

    @Override
    public PersistentTreeMap<K,V> removeKey(K thatKey) {
      throw rootNotBlackException();
    }
  }

  // tree operations

  private static <K extends Comparable<? super K>,V> PersistentTreeMap<K,V> merge(PersistentTreeMap<K,V> left,
    PersistentTreeMap<K,V> right)
  {
    // Precondition: every key in left is less than every key in right.
    if(right.isEmpty()) {
      return left; // short circuit
    } else if(left.isEmpty()) {
      return right; // short circuit
    } else {
      return combine(left.asNode(), right.asNode());
    }
  }

  /**
   * Joins two non-empty adjacent trees of equal black height into one tree of that height.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> combine(Node2<K,V> left,
    Node2<K,V> right)
  {
    PersistentTreeMap<K,V> aTree = left.left();
    PersistentTreeMap<K,V> bTree = left.right();
    PersistentTreeMap<K,V> cTree = right.left();
    PersistentTreeMap<K,V> dTree = right.right();
    if(left.isRed()) {
      if(right.isRed()) {
        // combination of two red trees results in red tree
        PersistentTreeMap<K,V> bc = merge(bTree, cTree);
        // A red middle can be lifted to the top, with the outer parts as its red children.
        if(bc.isRed()) {
          // result has same structure as input: reuse nodes
          // bc red implies b and c are not empty
          Node2<K,V> bcNode = bc.asNode();
          return new RedBranch<K,V>(bcNode,
            makeRed(left, aTree, bcNode.left()),
            makeRed(right, bcNode.right(), dTree));
        } else {
          // don't reuse nodes: result does not have same structure as input(s)
          return new RedBranch<K,V>(left, aTree,
            makeRed(right, bc, dTree));
        }
      } else {
        // left is red, right is black
        return makeRed(left, aTree,
          merge(bTree, right));
      }
    } else if(right.isRed()) {
      // left is black, right is red: reuse nodes
      return makeRed(right, 
        merge(left, cTree),
        dTree);
    } else {
      // left is black, right is black
      PersistentTreeMap<K,V> bc = merge(bTree, cTree);
      if(bc.isRed()) {
        // reuse node.
        // bc red implies b and c are not empty
        Node2<K,V> bcNode = bc.asNode();
        return new RedBranch<K,V>(bcNode, 
          makeBlack(left, aTree, bcNode.left()),
          makeBlack(right, bcNode.right(), dTree));
      } else {
        // Both sides are black, so the joined right side may be one black short; balanceLeft evens
        // the counts out.
        return balanceLeft(left, aTree, 
          makeBlack(right, bc, dTree));

      }
    }
  }

  /**
   * Called when the left subtree came from a black child that had a key removed. It rebuilds the
   * node so that both sides again have the same number of blacks.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> balanceLeft(Node2<K,V> node,
    PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right)
  {
    if(left.isRed()) {
      // left is red: reuse nodes (and leaves)
      return new RedBranch<K,V>(node, blacken(left), right);
    } else if(right.isRed()) {
      // right is red: rotate
      // right is red implies right is not empty
      Node2<K,V> rightNode = right.asNode();
      PersistentTreeMap<K,V> rightRight = rightNode.right();
      Node2<K,V> rightLeft = rightNode.left().asNode(); // rightLeft cannot be empty
      assert !rightLeft.isRed(); // red invariant: red nodes have black children
      PersistentTreeMap<K,V> rightLeftRight = rightLeft.right();
      Node2<K,V> newRight;
      if(rightLeftRight.isRed()) { // right-left-right is red
        // reuse node.
        // rightLeft cannot be empty
        newRight = new RedBranch<K,V>(rightNode, blacken(rightLeftRight), rightRight);
      } else {
        // don't reuse node: does not have same structure as input(s)
        newRight = rotateLeft(rightNode, rightLeftRight, rightRight);
      }
      return new RedBranch<K,V>(rightLeft,
        makeBlack(node, left, rightLeft.left()),
        newRight);
    } else {
      // left and right are black: rotate left
      return rotateLeft(node, left, right);
    }
  }

  /**
   * Used when both sides are black. It either pulls a red grandchild up, or reddens the right
   * child and returns a black node.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> rotateLeft(Node2<K,V> node,
    PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> rightTree)
  {
    Node2<K,V> right = rightTree.asNode(); // right cannot be empty
    PersistentTreeMap<K,V> rightLeft = right.left();
    PersistentTreeMap<K,V> rightRight = right.right();
    if(rightLeft.isRed()) {
      // right-left is red
      // reuse nodes.
      // rightLeft red implies rightLeft is not empty.
      Node2<K,V> rightLeftNode = rightLeft.asNode();
      return new RedBranch<K,V>(rightLeftNode,
        makeBlack(node, left, rightLeftNode.left()),
        makeBlack(right, rightLeftNode.right(), rightRight));
    } else if(rightRight.isRed()) {
      // right-left is black, right-right is red
      // reuse nodes (and leaves).
      return new RedBranch<K,V>(right,
        makeBlack(node, left, rightLeft),
        blacken(rightRight));
    } else {
      // both right-left and right-right are black, so we create black node: reuse node only
      return new BlackBranch<K,V>(node, left, redden(right));
    }
  }

  /**
   * Mirror of balanceLeft for a right subtree that had a key removed under a black child.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> balanceRight(Node2<K,V> node,
    PersistentTreeMap<K,V> left, PersistentTreeMap<K,V> right)
  {
    if(right.isRed()) {
      // right is red: reuse nodes (and leaves)
      return new RedBranch<K,V>(node, left, blacken(right));
    } else if(left.isRed()) {
      // left is red: rotate
      // left is red implies left is not empty
      Node2<K,V> leftNode = left.asNode();
      PersistentTreeMap<K,V> leftLeft = leftNode.left();
      Node2<K,V> leftRight = leftNode.right().asNode(); // left-right cannot be empty
      assert !leftRight.isRed(); // red invariant: red nodes have black children
      PersistentTreeMap<K,V> leftRightLeft = leftRight.left();
      Node2<K,V> newLeft;
      if(leftRightLeft.isRed()) {
        // reuse and balance
        newLeft = new RedBranch<K,V>(leftNode, leftLeft, blacken(leftRightLeft));
      } else {
        // left is red, left-left must be black, left-right is black
        // don't reuse leaves.
        newLeft = rotateRight(leftNode, leftLeft, leftRightLeft);
      }
      // left-right must be black
      return new RedBranch<K,V>(leftRight,
        newLeft, makeBlack(node, leftRight.right(), right));
    } else {
      // left and right are black
      return rotateRight(node, left, right);
    }
  }

  /**
   * Mirror of rotateLeft: pulls a red left grandchild up, or reddens the left child.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> rotateRight(Node2<K,V> node,
    PersistentTreeMap<K,V> leftTree, PersistentTreeMap<K,V> right)
  {
    Node2<K,V> left = leftTree.asNode(); // left cannot be empty
    PersistentTreeMap<K,V> leftLeft = left.left();
    PersistentTreeMap<K,V> leftRight = left.right();
    if(leftLeft.isRed()) {
      // reuse nodes, blackening one leaf
      return new RedBranch<K,V>(left,
        blacken(leftLeft),
        makeBlack(node, leftRight, right));
    } else if(leftRight.isRed()) {
      // left-left is black, left-right is red
      // reuse nodes.
      Node2<K,V> leftRightNode = leftRight.asNode();
      return new RedBranch<K,V>(leftRightNode,
        makeBlack(left, leftLeft, leftRightNode.left()),
        makeBlack(node, leftRightNode.right(), right));
    } else {
      // left-left and left-right are black, reuse right
      return new BlackBranch<K,V>(node, redden(left), right);
    }
  }

  /**
   * Precondition: n is red and therefore non-empty.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> blacken(PersistentTreeMap<K,V> n) {
    assert n.isRed();
    Node2<K,V> node = n.asNode();
    return makeBlack(node, node.left(), node.right());
  }

  private static <K extends Comparable<? super K>,V> Node2<K,V> redden(Node2<K,V> node) {
    assert !node.isRed();
    return makeRed(node, node.left(), node.right());
  }
  
  /**
   * Returns the Branch or Leaf to be used as a replacement of node with a given left and right
   * subtree.
   * @param node used to construct the new node if it can be re-used (turned to black).
   * @return a new black node with the given key and value and the provided children.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> makeBlack(Node2<K,V> node, PersistentTreeMap<K,V> left,
    PersistentTreeMap<K,V> right)
  {
    // Two empty children call for a leaf, which keeps the assertion in the Branch constructor
    // true.
    if(left.isEmpty() && right.isEmpty()) {
      return new BlackLeaf<K,V>(node);
    } else {
      return new BlackBranch<K,V>(node, left, right);
    }
  }

  /**
   * Returns the Branch or Leaf to be used as a replacement of node with a given left and right
   * subtree.
   * @param node used to construct the new node if it can be re-used (turned to red).
   * @return a new red node with the given key and value and the provided children.
   */
  private static <K extends Comparable<? super K>,V> Node2<K,V> makeRed(Node2<K,V> node, PersistentTreeMap<K,V> left,
    PersistentTreeMap<K,V> right)
  {
    if(left.isEmpty() && right.isEmpty()) {
      return new RedLeaf<K,V>(node);
    } else {
      return new RedBranch<K,V>(node, left, right);
    }
  }

  // factory methods
  
  private static final EmptyNode<?, ?> EMPTY = new EmptyNode<>();

  /** Returns the empty map. */
  public static <K extends Comparable<? super K>,V> PersistentTreeMap<K,V> emptyMap() {
    // The unchecked cast is harmless because the empty node holds no keys or values.
    return (PersistentTreeMap<K,V>) EMPTY;
  }
  
  public static <K extends Comparable<? super K>,V> PersistentTreeMap<K,V> copyOf(Map<? extends K,? extends V> m) {
    // Later entries of m with an equal key replace earlier ones, through insert.
    return PersistentTreeMap.<K,V>emptyMap().insertAll(m);
  }
}
