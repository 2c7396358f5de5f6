/*
 * Implements an immutable sorted map over naturally ordered keys as a red-black tree whose nodes
 * are themselves maps: every subtree, down to one leaf, is a complete ImmutableTreeMap and also
 * the entry for its own key. A single shared empty map stands for every absent child, and four
 * concrete node classes encode a node's color and whether it has children. The public updates with
 * and without work only on black roots; they call the package-level insert and remove, which
 * rebuild the path to the changed key, share every untouched subtree and then recolor the root
 * black. Lookups, navigation, range views and iteration all recurse down the same structure using
 * compareTo, and the range methods build fresh trees by repeated insertion. getBlackDepth walks
 * the tree and throws MinetraException when a red-black rule is broken.
 */
package com.minetra.core.util;

import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

// Persistent red-black tree: every update returns a new map and leaves this one unchanged.
public abstract class ImmutableTreeMap<K extends Comparable<? super K>, V> extends AbstractMap<K, V> implements ImmutableNavigableMap<K, V>
{
    /**
     * The only EmptyMap instance in this file, so every empty subtree and every empty result is
     * this object, and code can compare with emptyMap() by identity.
     */
    @SuppressWarnings("unchecked")
    private static final EmptyMap<?, ?> EMPTY_MAP = new EmptyMap();

    /**
     * A null comparator follows the SortedMap convention for natural ordering, so keys are ordered
     * by their own compareTo.
     */
    public final Comparator<? super K> comparator()
    {
        return null;
    }

    /**
     * Sums the entry hashes as the Map contract defines them. Nodes are both maps and entries, so
     * the entry hash is computed here from key and value.
     */
    @Override
    public int hashCode()
    {
        // The sum does not depend on visiting order, so equal contents hash the same whatever
        // shape the tree has.
        int h = 0;
        Iterator<Entry<K, V>> iterator = entrySetIterator();
        while (iterator.hasNext())
        {
            Entry<K, V> entry = iterator.next();
            K k = entry.getKey();
            V v = entry.getValue();
            h += (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
        }
        return h;
    }

    /**
     * Returns the shared singleton through create(), so no object is allocated.
     */
    final ImmutableTreeMap<K, V> emptyMap()
    {
        return create();
    }

    /**
     * Lazily yields entries in ascending key order; NonLeafNode chains its children's iterators to
     * do it.
     */
    abstract Iterator<Entry<K, V>> entrySetIterator();

    abstract Iterator<Entry<K, V>> descendingEntrySetIterator();

    /**
     * The empty map answers false, so empty children count as black in every balance check.
     */
    abstract boolean isRed();

    /**
     * Views a subtree known to be non-empty as its node; the empty map throws
     * UnsupportedOperationException, so callers check isEmpty or rely on the tree's shape first.
     */
    abstract Node<K, V> asNode();

    @Override
    public abstract ImmutableTreeMap<K, V> with(K key, V value);

    /**
     * Inserts without fixing the root color, so it may return a red node whose one red child the
     * black node above must resolve. When the key already maps to an equal value it returns the
     * same object, which callers test by identity to skip rebuilding.
     */
    abstract Node<K, V> insert(K key, V value);

    @Override
    public abstract ImmutableTreeMap<K, V> without(K key);

    /**
     * May return a red root or a subtree one black level short, which the caller rebalances; an
     * absent key returns this same object.
     */
    abstract ImmutableTreeMap<K, V> remove(K key);

    /**
     * Each entry goes through with, so every step yields a new root; an empty argument returns
     * this, and keys already present take the argument's value.
     */
    public ImmutableTreeMap<K, V> withAll(Map<? extends K, ? extends V> map)
    {
        ImmutableTreeMap<K, V> result = this;
        for (Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            result = result.with(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Each key method delegates to the matching entry method and returns null when that finds no
     * entry.
     */
    public final K lowerKey(K key)
    {
        Entry<K, V> entry = lowerEntry(key);
        return entry == null ? null : entry.getKey();
    }

    public final K floorKey(K key)
    {
        Entry<K, V> entry = floorEntry(key);
        return entry == null ? null : entry.getKey();
    }

    public final K ceilingKey(K key)
    {
        Entry<K, V> entry = ceilingEntry(key);
        return entry == null ? null : entry.getKey();
    }

    public final K higherKey(K key)
    {
        Entry<K, V> entry = higherEntry(key);
        return entry == null ? null : entry.getKey();
    }

    /**
     * On an empty map this returns null, because firstEntry does.
     */
    public final K firstKey()
    {
        Entry<K, V> entry = firstEntry();
        return entry == null ? null : entry.getKey();
    }

    public final K lastKey()
    {
        Entry<K, V> entry = lastEntry();
        return entry == null ? null : entry.getKey();
    }

    /**
     * The map cannot change, so both polling methods throw.
     */
    public final java.util.Map.Entry<K, V> pollFirstEntry()
    {
        throw new UnsupportedOperationException();
    }

    public final java.util.Map.Entry<K, V> pollLastEntry()
    {
        throw new UnsupportedOperationException();
    }

    public final ImmutableNavigableMap<K, V> descendingMap()
    {
        return new DescendingImmutableNavigableMap<K, V>(this);
    }

    /**
     * keySet and navigableKeySet both hand out a new NavigableKeySet over this map on every call.
     */
    public final MinetraNavigableSet<K> keySet()
    {
        return navigableKeySet();
    }

    public final MinetraNavigableSet<K> navigableKeySet()
    {
        return new NavigableKeySet<K>(this);
    }

    public MinetraNavigableSet<K> descendingKeySet()
    {
        return descendingMap().keySet();
    }

    /**
     * The short forms fix the bounds: subMap covers fromKey up to but not including toKey, headMap
     * excludes toKey, tailMap includes fromKey.
     */
    public final ImmutableNavigableMap<K, V> subMap(K fromKey, K toKey)
    {
        return subMap(fromKey, true, toKey, false);
    }

    public final ImmutableNavigableMap<K, V> headMap(K toKey)
    {
        return headMap(toKey, false);
    }

    public final ImmutableNavigableMap<K, V> tailMap(K fromKey)
    {
        return tailMap(fromKey, true);
    }

    /**
     * Counts black nodes on a path from this subtree down to an empty child; it visits the whole
     * tree and throws MinetraException when the red-black rules fail.
     */
    public abstract int getBlackDepth();

    /**
     * Every query on the empty tree answers empty, false or null, and every range view returns
     * this same object.
     */
    private static final class EmptyMap<K extends Comparable<? super K>, V> extends ImmutableTreeMap<K, V>
    {
        public int size()
        {
            return 0;
        }

        @Override
        public boolean isEmpty()
        {
            return true;
        }

        @Override
        public boolean containsValue(Object value)
        {
            return false;
        }

        @Override
        public boolean containsKey(Object key)
        {
            return false;
        }

        @Override
        public V get(Object key)
        {
            return null;
        }

        @Override
        public Set<Entry<K, V>> entrySet()
        {
            return Collections.emptySet();
        }

        @Override
        public Set<Entry<K, V>> descendingEntrySet()
        {
            return entrySet();
        }

        @Override
        Iterator<Entry<K, V>> entrySetIterator()
        {
            return entrySet().iterator();
        }

        @Override
        Iterator<Entry<K, V>> descendingEntrySetIterator()
        {
            return entrySetIterator();
        }

        @Override
        boolean isRed()
        {
            return false;
        }

        @Override
        Node<K, V> asNode()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * A key added to an empty root becomes a one-entry black root, since roots are black.
         */
        @Override
        public ImmutableTreeMap<K, V> with(K thatKey, V thatValue)
        {
            return new BlackLeafNode<K, V>(thatKey, thatValue);
        }

        /**
         * Below a parent a new key is inserted red, so the parent's black height does not change.
         */
        @Override
        Node<K, V> insert(K thatKey, V thatValue)
        {
            return new RedLeafNode<K, V>(thatKey, thatValue);
        }

        @Override
        public ImmutableTreeMap<K, V> without(K key)
        {
            return this;
        }

        /**
         * Returning the same object tells the caller that nothing changed.
         */
        @Override
        ImmutableTreeMap<K, V> remove(K thatKey)
        {
            return this;
        }

        @Override
        public int getBlackDepth()
        {
            return 0;
        }

        public Entry<K, V> lowerEntry(K key)
        {
            return null;
        }

        public Entry<K, V> floorEntry(K key)
        {
            return null;
        }

        public Entry<K, V> ceilingEntry(K key)
        {
            return null;
        }

        public Entry<K, V> higherEntry(K key)
        {
            return null;
        }

        public Entry<K, V> firstEntry()
        {
            return null;
        }

        public Entry<K, V> lastEntry()
        {
            return null;
        }

        public ImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
        {
            return this;
        }

        public ImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive)
        {
            return this;
        }

        public ImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive)
        {
            return this;
        }
    }

    /**
     * A non-empty subtree that also serves as the Map.Entry for its own key, so iterators and
     * navigation methods hand out the nodes themselves as entries.
     */
    private static abstract class Node<K extends Comparable<? super K>, V> extends ImmutableTreeMap<K, V> implements Entry<K, V>
    {
        /**
         * key and value are read directly by the subclasses' copy constructors, which rebuild a
         * node with a new color or new children.
         */
        final K key;

        final V value;

        private Node(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public final boolean isEmpty()
        {
            return false;
        }

        public final K getKey()
        {
            return key;
        }

        public final V getValue()
        {
            return value;
        }

        /**
         * Entries are the tree's own nodes and cannot change, so setValue throws.
         */
        public final V setValue(V thatValue)
        {
            throw new UnsupportedOperationException();
        }

        final Node<K, V> asNode()
        {
            return this;
        }

        /**
         * Positive means thatKey sorts after this key and the search goes right; zero means the
         * key is here. With stored key 5, compareTo(7) is positive and compareTo(3) negative; a
         * null thatKey throws NullPointerException.
         */
        final int compareTo(K thatKey)
        {
            return thatKey.compareTo(key);
        }

        /**
         * Null-aware equality, used by insert to spot a value that is already stored.
         */
        final boolean equalsValue(Object thatValue)
        {
            return value == null ? thatValue == null : value.equals(thatValue);
        }

        final MinetraException rootMustBeBlackException()
        {
            return new MinetraException(MinetraException.INTERNAL_ERROR, "Root must always be black");
        }

        abstract ImmutableTreeMap<K, V> getLeft();

        abstract ImmutableTreeMap<K, V> getRight();

        /**
         * Cuts the lower bound first and the upper bound from that result; each step builds a
         * fresh tree.
         */
        public final ImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
        {
            return tailMap(fromKey, fromInclusive).headMap(toKey, toInclusive);
        }
    }

    /**
     * A node with two empty children, so lookups only test its own key.
     */
    private static abstract class LeafNode<K extends Comparable<? super K>, V> extends Node<K, V>
    {
        private LeafNode(K key, V value)
        {
            super(key, value);
        }

        @Override
        public final int size()
        {
            return 1;
        }

        @Override
        public final boolean containsKey(Object thatKey)
        {
            // Uses equals on the stored key rather than compareTo, so a null argument gives false
            // here.
            return key.equals(thatKey);
        }

        @Override
        public final V get(Object thatKey)
        {
            if (key.equals(thatKey))
            {
                return value;
            }
            else
            {
                return null;
            }
        }

        @Override
        final ImmutableTreeMap<K, V> getLeft()
        {
            return emptyMap();
        }

        @Override
        final ImmutableTreeMap<K, V> getRight()
        {
            return emptyMap();
        }

        @Override
        public final Set<Entry<K, V>> entrySet()
        {
            return Collections.<Entry<K, V>>singleton(this);
        }

        @Override
        public final Set<Entry<K, V>> descendingEntrySet()
        {
            return entrySet();
        }

        @Override
        final Iterator<Entry<K, V>> entrySetIterator()
        {
            // One-element iterator: the flag flips on the first next, after which hasNext is false
            // and next throws NoSuchElementException.
            return new AbstractIterableIterator<Entry<K, V>>()
            {
                private boolean rightSubTree;

                public boolean hasNext()
                {
                    return !rightSubTree;
                }

                public Entry<K, V> next()
                {
                    if (rightSubTree)
                    {
                        throw new NoSuchElementException();
                    }
                    rightSubTree = true;
                    return LeafNode.this;
                }
            };
        }

        @Override
        final Iterator<Entry<K, V>> descendingEntrySetIterator()
        {
            return entrySetIterator();
        }

        @Override
        final ImmutableTreeMap<K, V> remove(K thatKey)
        {
            // Removing the leaf's own key empties this subtree; any other key returns this same
            // object, which the caller reads as no change.
            if (key.equals(thatKey))
            {
                return emptyMap();
            }
            else
            {
                return this;
            }
        }

        /**
         * With stored key 5, lowerEntry(7) returns this because 7 sorts after 5, while
         * lowerEntry(5) and lowerEntry(3) return null; floor, ceiling and higher differ only in
         * the sign test and whether zero counts.
         */
        public final Entry<K, V> lowerEntry(K thatKey)
        {
            return compareTo(thatKey) > 0 ? this : null;
        }

        public final Entry<K, V> floorEntry(K thatKey)
        {
            return compareTo(thatKey) >= 0 ? this : null;
        }

        public final Entry<K, V> ceilingEntry(K thatKey)
        {
            return compareTo(thatKey) <= 0 ? this : null;
        }

        public final Entry<K, V> higherEntry(K thatKey)
        {
            return compareTo(thatKey) < 0 ? this : null;
        }

        public Entry<K, V> firstEntry()
        {
            return this;
        }

        public Entry<K, V> lastEntry()
        {
            return this;
        }

        /**
         * Keeps the leaf when toKey sorts after its key, or equals it with inclusive set: for key
         * 5, headMap(5, false) is empty and headMap(5, true) is this leaf.
         */
        public final ImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive)
        {
            int cmp = compareTo(toKey);
            return (inclusive ? cmp >= 0 : cmp > 0) ? this : emptyMap();
        }

        /**
         * Mirror of headMap: keeps the leaf when fromKey sorts before its key, or equals it with
         * inclusive set.
         */
        public final ImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive)
        {
            int cmp = compareTo(fromKey);
            return (inclusive ? cmp <= 0 : cmp < 0) ? this : emptyMap();
        }
    }

    private static final class BlackLeafNode<K extends Comparable<? super K>, V> extends LeafNode<K, V>
    {
        private BlackLeafNode(K key, V value)
        {
            super(key, value);
        }

        /**
         * Copies key and value and drops any children; createBlackNode uses it when both children
         * are empty.
         */
        private BlackLeafNode(Node<K, V> node)
        {
            this(node.key, node.value);
        }

        @Override
        boolean isRed()
        {
            return false;
        }

        @Override
        public ImmutableTreeMap<K, V> with(K thatKey, V thatValue)
        {
            return insert(thatKey, thatValue);
        }

        @Override
        Node<K, V> insert(K thatKey, V thatValue)
        {
            // An equal key with an equal value returns this; an equal key with a new value keeps
            // the stored key object. A different key becomes a red leaf child, adding no black
            // level; past the zero check cmp is positive only for a greater key, so leaf 5 given 7
            // becomes black 5 with red 7 on the right.
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                if (equalsValue(thatValue))
                {
                    return this;
                }
                return new BlackLeafNode<K, V>(key, thatValue);
            }
            LeafNode<K, V> newLeaf = new RedLeafNode<K, V>(thatKey, thatValue);
            if (cmp >= 0)
            {
                return new BlackNonLeafNode<K, V>(this, emptyMap(), newLeaf);
            }
            else
            {
                return new BlackNonLeafNode<K, V>(this, newLeaf, emptyMap());
            }
        }

        @Override
        public ImmutableTreeMap<K, V> without(K thatKey)
        {
            return remove(thatKey);
        }

        @Override
        public int getBlackDepth()
        {
            return 1;
        }
    }

    /**
     * Red nodes exist only below a black node, so with and without on one throw.
     */
    private static final class RedLeafNode<K extends Comparable<? super K>, V> extends LeafNode<K, V>
    {
        private RedLeafNode(K key, V value)
        {
            super(key, value);
        }

        private RedLeafNode(Node<K, V> node)
        {
            this(node.key, node.value);
        }

        @Override
        boolean isRed()
        {
            return true;
        }

        @Override
        public ImmutableTreeMap<K, V> with(K thatKey, V thatValue)
        {
            throw rootMustBeBlackException();
        }

        @Override
        Node<K, V> insert(K thatKey, V thatValue)
        {
            // Same as the black leaf but the result stays red, so a red node with a red child can
            // come back; the black node above splits it.
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                if (equalsValue(thatValue))
                {
                    return this;
                }
                return new RedLeafNode<K, V>(key, thatValue);
            }
            LeafNode<K, V> newLeaf = new RedLeafNode<K, V>(thatKey, thatValue);
            if (cmp >= 0)
            {
                return new RedNonLeafNode<K, V>(this, emptyMap(), newLeaf);
            }
            else
            {
                return new RedNonLeafNode<K, V>(this, newLeaf, emptyMap());
            }
        }

        @Override
        public ImmutableTreeMap<K, V> without(K thatKey)
        {
            throw rootMustBeBlackException();
        }

        @Override
        public int getBlackDepth()
        {
            return 0;
        }
    }

    /**
     * A node with at least one non-empty child; lookups descend by compareTo and pick a side
     * through getChild.
     */
    private static abstract class NonLeafNode<K extends Comparable<? super K>, V> extends Node<K, V>
    {
        private final ImmutableTreeMap<K, V> left;

        private final ImmutableTreeMap<K, V> right;

        private NonLeafNode(K key, V value, ImmutableTreeMap<K, V> left, ImmutableTreeMap<K, V> right)
        {
            super(key, value);
            // The identity test works because every empty subtree is the shared singleton; a node
            // with two empty children must be a leaf class, which createBlackNode and
            // createRedNode choose.
            assert left != emptyMap() || right != emptyMap();
            this.left = left;
            this.right = right;
        }

        @Override
        public final int size()
        {
            // Recounts the whole subtree on every call.
            return getLeft().size() + 1 + getRight().size();
        }

        @Override
        public final boolean containsKey(Object object)
        {
            // The unchecked cast lets any object reach compareTo, where a null key throws
            // NullPointerException.
            K thatKey = castLookupObject(object);
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                return true;
            }
            return getChild(cmp).containsKey(thatKey);
        }

        @Override
        public final V get(Object object)
        {
            K thatKey = castLookupObject(object);
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                return value;
            }
            return getChild(cmp).get(thatKey);
        }

        private K castLookupObject(Object object)
        {
            return (K) object;
        }

        /**
         * Callers handle cmp == 0 first, so only a positive cmp reaches the right child.
         */
        final ImmutableTreeMap<K, V> getChild(int cmp)
        {
            return cmp >= 0 ? getRight() : getLeft();
        }

        @Override
        public final Set<Entry<K, V>> entrySet()
        {
            // A new view on each call; its iterator walks the tree lazily and its size is
            // recounted each time.
            return new AbstractEntrySet()
            {
                @Override
                public Iterator<Entry<K, V>> iterator()
                {
                    return entrySetIterator();
                }
            };
        }

        @Override
        public Set<Entry<K, V>> descendingEntrySet()
        {
            return new AbstractEntrySet()
            {
                @Override
                public Iterator<Entry<K, V>> iterator()
                {
                    return descendingEntrySetIterator();
                }
            };
        }

        private abstract class AbstractEntrySet extends AbstractSet<Entry<K, V>>
        {
            @Override
            public int size()
            {
                return NonLeafNode.this.size();
            }

            @Override
            public boolean isEmpty()
            {
                return false;
            }
        }

        /**
         * In-order walk: the left subtree's iterator is drained, then this node is returned and
         * the iterator swaps to the right subtree. hasNext stays true until the swap because this
         * node is still pending. For root 5 with leaves 3 and 8 it yields 3, 5, then 8, holding
         * one nested iterator per level.
         */
        @Override
        final Iterator<Entry<K, V>> entrySetIterator()
        {
            return new AbstractIterableIterator<Entry<K, V>>()
            {
                private boolean rightSubTree;

                private Iterator<Entry<K, V>> iterator = getLeft().entrySetIterator();

                public boolean hasNext()
                {
                    return rightSubTree ? iterator.hasNext() : true;
                }

                public Entry<K, V> next()
                {
                    if (rightSubTree)
                    {
                        return iterator.next();
                    }
                    else if (iterator.hasNext())
                    {
                        return iterator.next();
                    }
                    else
                    {
                        rightSubTree = true;
                        iterator = getRight().entrySetIterator();
                        return NonLeafNode.this;
                    }
                }
            };
        }

        /**
         * Mirror of the ascending walk: right subtree, then this node, then the left subtree.
         */
        @Override
        final Iterator<Entry<K, V>> descendingEntrySetIterator()
        {
            return new AbstractIterableIterator<Entry<K, V>>()
            {
                private boolean leftSubTree;

                private Iterator<Entry<K, V>> iterator = getRight().descendingEntrySetIterator();

                public boolean hasNext()
                {
                    return leftSubTree ? iterator.hasNext() : true;
                }

                public Entry<K, V> next()
                {
                    if (leftSubTree)
                    {
                        return iterator.next();
                    }
                    else if (iterator.hasNext())
                    {
                        return iterator.next();
                    }
                    else
                    {
                        leftSubTree = true;
                        iterator = getLeft().descendingEntrySetIterator();
                        return NonLeafNode.this;
                    }
                }
            };
        }

        @Override
        final ImmutableTreeMap<K, V> getLeft()
        {
            return left;
        }

        @Override
        final ImmutableTreeMap<K, V> getRight()
        {
            return right;
        }

        @Override
        final ImmutableTreeMap<K, V> remove(K thatKey)
        {
            // A matching key joins the two children with append. Otherwise the key is removed from
            // one child, and an unchanged child returns this. The code treats a removal from a red
            // child as keeping its black height, so the node is just rebuilt red, and a removal
            // from a black child as leaving it one level short, so balanceLeft or balanceRight
            // evens it; without recolors the root afterwards.
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                return append(getLeft(), getRight());
            }
            else
            {
                ImmutableTreeMap<K, V> oldChild = getChild(cmp);
                ImmutableTreeMap<K, V> newChild = oldChild.remove(thatKey);
                if (newChild == oldChild)
                {
                    return this;
                }
                else if (cmp >= 0)
                {
                    if (oldChild.isRed())
                    {
                        return createRedNode(this, getLeft(), newChild);
                    }
                    else
                    {
                        return balanceRight(this, getLeft(), newChild);
                    }
                }
                else
                {
                    if (oldChild.isRed())
                    {
                        return createRedNode(this, newChild, getRight());
                    }
                    else
                    {
                        return balanceLeft(this, newChild, getRight());
                    }
                }
            }
        }

        /**
         * Consistency check: both children must have the same black height, otherwise an
         * MinetraException is thrown.
         */
        final int getBlackDepthOfSubtree()
        {
            int leftDepth = getLeft().getBlackDepth();
            int rightDepth = getRight().getBlackDepth();
            if (leftDepth == rightDepth)
            {
                return leftDepth;
            }
            else
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Depths not equal");
            }
        }

        /**
         * A matching key takes the greatest entry of the left subtree. Otherwise the child on the
         * key's side is searched, and if it has nothing lower and the key sorts after this node,
         * this node is the answer: for root 5 with leaves 3 and 8, lowerEntry(7) finds nothing in
         * leaf 8 and returns 5.
         */
        public final Entry<K, V> lowerEntry(K thatKey)
        {
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                ImmutableTreeMap<K, V> child = getLeft();
                return child == null ? null : child.lastEntry();
            }
            else
            {
                ImmutableTreeMap<K, V> child = getChild(cmp);
                Entry<K, V> entry = child.lowerEntry(thatKey);
                if (entry != null)
                {
                    return entry;
                }
                return cmp > 0 ? this : null;
            }
        }

        /**
         * Same descent as lowerEntry, except that a matching key returns this node itself.
         */
        public final Entry<K, V> floorEntry(K thatKey)
        {
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                return this;
            }
            else
            {
                ImmutableTreeMap<K, V> child = getChild(cmp);
                Entry<K, V> entry = child.floorEntry(thatKey);
                if (entry != null)
                {
                    return entry;
                }
                return cmp > 0 ? this : null;
            }
        }

        /**
         * If the child on the key's side has nothing, this node qualifies only when the key sorts
         * before it.
         */
        public final Entry<K, V> ceilingEntry(K thatKey)
        {
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                return this;
            }
            else
            {
                ImmutableTreeMap<K, V> child = getChild(cmp);
                Entry<K, V> entry = child.ceilingEntry(thatKey);
                if (entry != null)
                {
                    return entry;
                }
                return cmp < 0 ? this : null;
            }
        }

        /**
         * A matching key takes the smallest entry of the right subtree; otherwise this mirrors
         * lowerEntry.
         */
        public final Entry<K, V> higherEntry(K thatKey)
        {
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                ImmutableTreeMap<K, V> child = getRight();
                return child == null ? null : child.firstEntry();
            }
            else
            {
                ImmutableTreeMap<K, V> child = getChild(cmp);
                Entry<K, V> entry = child.higherEntry(thatKey);
                if (entry != null)
                {
                    return entry;
                }
                return cmp < 0 ? this : null;
            }
        }

        /**
         * Follows left children down to the leftmost node; lastEntry follows right children.
         */
        public final Entry<K, V> firstEntry()
        {
            ImmutableTreeMap<K, V> child = getLeft();
            return child.isEmpty() ? this : child.firstEntry();
        }

        public final Entry<K, V> lastEntry()
        {
            ImmutableTreeMap<K, V> child = getRight();
            return child.isEmpty() ? this : child.lastEntry();
        }

        /**
         * If toKey sorts before this key, nothing from this node rightward stays, so only the left
         * subtree is cut. Otherwise the left subtree is kept whole as a black root, the qualifying
         * part of the right subtree is inserted entry by entry, and this node is added unless
         * toKey equals it with inclusive false. Root 5 with leaves 3 and 8, headMap(6, false):
         * keeps 3, gets nothing from 8, adds 5, giving {3, 5}.
         */
        public final ImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive)
        {
            int cmp = compareTo(toKey);
            if (cmp < 0)
            {
                return asRoot(getLeft()).headMap(toKey, inclusive);
            }
            else
            {
                ImmutableTreeMap<K, V> result = asRoot(getLeft()).withAll(getRight().headMap(toKey, inclusive));
                if (cmp > 0 || inclusive)
                {
                    result = result.with(key, value);
                }
                return result;
            }
        }

        /**
         * Mirror of headMap: if fromKey sorts after this key only the right subtree is cut;
         * otherwise the right subtree is kept whole, the qualifying left part is inserted, and
         * this node is added unless fromKey equals it with inclusive false.
         */
        public final ImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive)
        {
            int cmp = compareTo(fromKey);
            if (cmp > 0)
            {
                return asRoot(getRight()).tailMap(fromKey, inclusive);
            }
            else
            {
                ImmutableTreeMap<K, V> result = asRoot(getRight()).withAll(getLeft().tailMap(fromKey, inclusive));
                if (cmp < 0 || inclusive)
                {
                    result = result.with(key, value);
                }
                return result;
            }
        }
    }

    private static final class BlackNonLeafNode<K extends Comparable<? super K>, V> extends NonLeafNode<K, V>
    {
        private BlackNonLeafNode(K key, V value, ImmutableTreeMap<K, V> left, ImmutableTreeMap<K, V> right)
        {
            super(key, value, left, right);
        }

        private BlackNonLeafNode(Node<K, V> node, ImmutableTreeMap<K, V> left, ImmutableTreeMap<K, V> right)
        {
            this(node.key, node.value, left, right);
        }

        @Override
        boolean isRed()
        {
            return false;
        }

        @Override
        public ImmutableTreeMap<K, V> with(K thatKey, V thatValue)
        {
            // insert can return a red root after a rotation; recoloring it black adds one black
            // level to every path at once, so the heights stay equal.
            Node<K, V> newRoot = insert(thatKey, thatValue);
            if (newRoot.isRed())
            {
                return new BlackNonLeafNode<K, V>(newRoot, newRoot.getLeft(), newRoot.getRight());
            }
            else
            {
                return newRoot;
            }
        }

        @Override
        Node<K, V> insert(K thatKey, V thatValue)
        {
            // An equal key with a new value keeps both children; if the child comes back as the
            // same object, this node is returned so the callers above skip rebuilding too.
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                if (equalsValue(thatValue))
                {
                    return this;
                }
                return new BlackNonLeafNode<K, V>(key, thatValue, getLeft(), getRight());
            }
            ImmutableTreeMap<K, V> oldChild = getChild(cmp);
            Node<K, V> newChild = oldChild.insert(thatKey, thatValue);
            if (newChild == oldChild)
            {
                return this;
            }
            // A red child without a red child of its own needs no fix and falls through to the
            // plain rebuild.
            if (newChild.isRed())
            {
                ImmutableTreeMap<K, V> newChildLeft = newChild.getLeft();
                ImmutableTreeMap<K, V> newChildRight = newChild.getRight();
                boolean leftRed = newChildLeft.isRed();
                boolean rightRed = newChildRight.isRed();
                if (leftRed || rightRed)
                {
                    // Red child with a red grandchild: rotate into red y over black x and z.
                    assert !leftRed || !rightRed;
                    // Keys order as a < x < b < y < c < z < d, where a to d are subtrees; when the
                    // insertion went right this node is x, when it went left it is z. Example:
                    // black 10 whose red right child 20 now has red left child 15 gives x = 10, y
                    // = 15, z = 20, with b and c the children of 15 and d the right child of 20.
                    ImmutableTreeMap<K, V> a, b, c, d;
                    Node<K, V> x, y, z;
                    if (cmp >= 0)
                    {
                        x = this;
                        a = getLeft();
                        if (leftRed)
                        {
                            y = newChildLeft.asNode();
                            z = newChild;
                            b = y.getLeft();
                            c = y.getRight();
                            d = newChildRight;
                        }
                        else
                        {
                            y = newChild;
                            z = newChildRight.asNode();
                            b = newChildLeft;
                            c = z.getLeft();
                            d = z.getRight();
                        }
                    }
                    else
                    {
                        z = this;
                        d = getRight();
                        if (leftRed)
                        {
                            x = newChildLeft.asNode();
                            y = newChild;
                            a = x.getLeft();
                            b = x.getRight();
                            c = newChildRight;
                        }
                        else
                        {
                            x = newChild;
                            y = newChildRight.asNode();
                            a = newChildLeft;
                            b = y.getLeft();
                            c = y.getRight();
                        }
                    }
                    // Black height is unchanged: x and z each add one black level as this node
                    // did, and red y adds none. Returning red y may put red under red, which the
                    // next black node up or the root recoloring resolves.
                    Node<K, V> newX = createBlackNode(x, a, b);
                    Node<K, V> newZ = createBlackNode(z, c, d);
                    return new RedNonLeafNode<K, V>(y, newX, newZ);
                }
            }
            // Plain case: swap in the new child and keep this node black.
            if (cmp >= 0)
            {
                return new BlackNonLeafNode<K, V>(this, getLeft(), newChild);
            }
            else
            {
                return new BlackNonLeafNode<K, V>(this, newChild, getRight());
            }
        }

        @Override
        public ImmutableTreeMap<K, V> without(K thatKey)
        {
            // remove may return a red root, a black node or the empty map; only a red root is
            // recolored.
            ImmutableTreeMap<K, V> newRoot = remove(thatKey);
            if (newRoot.isRed())
            {
                return makeBlack(newRoot);
            }
            else
            {
                return newRoot;
            }
        }

        @Override
        public int getBlackDepth()
        {
            return getBlackDepthOfSubtree() + 1;
        }
    }

    private static final class RedNonLeafNode<K extends Comparable<? super K>, V> extends NonLeafNode<K, V>
    {
        private RedNonLeafNode(K key, V value, ImmutableTreeMap<K, V> left, ImmutableTreeMap<K, V> right)
        {
            super(key, value, left, right);
        }

        private RedNonLeafNode(Node<K, V> node, ImmutableTreeMap<K, V> left, ImmutableTreeMap<K, V> right)
        {
            this(node.key, node.value, left, right);
        }

        @Override
        boolean isRed()
        {
            return true;
        }

        @Override
        public ImmutableTreeMap<K, V> with(K thatKey, V thatValue)
        {
            throw rootMustBeBlackException();
        }

        @Override
        Node<K, V> insert(K thatKey, V thatValue)
        {
            // No balancing here: a red child with a red child is kept, and the black parent's
            // insert rotates it, since every red node sits below a black node.
            int cmp = compareTo(thatKey);
            if (cmp == 0)
            {
                if (equalsValue(thatValue))
                {
                    return this;
                }
                return new RedNonLeafNode<K, V>(key, thatValue, getLeft(), getRight());
            }
            ImmutableTreeMap<K, V> oldChild = getChild(cmp);
            Node<K, V> newChild = oldChild.insert(thatKey, thatValue);
            if (newChild == oldChild)
            {
                return this;
            }
            if (cmp >= 0)
            {
                return new RedNonLeafNode<K, V>(this, getLeft(), newChild);
            }
            else
            {
                return new RedNonLeafNode<K, V>(this, newChild, getRight());
            }
        }

        @Override
        public ImmutableTreeMap<K, V> without(K thatKey)
        {
            throw rootMustBeBlackException();
        }

        @Override
        public int getBlackDepth()
        {
            // Both children must be black, the empty map counting as black, and of equal black
            // height; the red node adds nothing itself.
            if (!getLeft().isRed() && !getRight().isRed())
            {
                return getBlackDepthOfSubtree();
            }
            else
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Red node with red child");
            }
        }
    }

    /**
     * Joins two subtrees whose keys all sort left before right, such as the children of a removed
     * node; an empty side returns the other side unchanged.
     */
    private static <K extends Comparable<? super K>, V> ImmutableTreeMap<K, V> append(
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> right)
    {
        if (right.isEmpty())
        {
            return left;
        }
        if (left.isEmpty())
        {
            return right;
        }
        return appendNodes(left.asNode(), right.asNode());
    }

    // Joins two non-empty subtrees whose keys are all ordered left before right.
    private static <K extends Comparable<? super K>, V> Node<K, V> appendNodes(Node<K, V> left, Node<K, V> right)
    {
        // The outer subtrees a and d stay outside; only the inner pair b and c, which meet across
        // the gap, is joined recursively. When both sides share a color and the joined middle is
        // red, its root lifts to the top with its children split between the two sides. A red side
        // keeps its color and takes the rest as a child; two black sides with a black middle go
        // through balanceLeft, evening a against the taller side built from bc and d.
        ImmutableTreeMap<K, V> a = left.getLeft();
        ImmutableTreeMap<K, V> b = left.getRight();
        ImmutableTreeMap<K, V> c = right.getLeft();
        ImmutableTreeMap<K, V> d = right.getRight();
        if (left.isRed())
        {
            if (right.isRed())
            {
                ImmutableTreeMap<K, V> bc = append(b, c);
                if (bc.isRed())
                {
                    Node<K, V> bcNode = bc.asNode();
                    return new RedNonLeafNode<K, V>(
                        bcNode,
                        createRedNode(left, a, bcNode.getLeft()),
                        createRedNode(right, bcNode.getRight(), d));
                }
                else
                {
                    return new RedNonLeafNode<K, V>(left, a, createRedNode(right, bc, d));
                }
            }
            else
            {
                return createRedNode(left, a, append(b, right));
            }
        }
        else
        {
            if (right.isRed())
            {
                return createRedNode(right, append(left, c), d);
            }
            else
            {
                ImmutableTreeMap<K, V> bc = append(b, c);
                if (bc.isRed())
                {
                    Node<K, V> bcNode = bc.asNode();
                    return new RedNonLeafNode<K, V>(
                        bcNode,
                        createBlackNode(left, a, bcNode.getLeft()),
                        createBlackNode(right, bcNode.getRight(), d));
                }
                else
                {
                    return balanceLeft(left, a, createBlackNode(right, bc, d));
                }
            }
        }
    }

    // Rebalances after the left subtree lost one black level through a removal.
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceLeft(
        Node<K, V> node,
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> right)
    {
        // A red left side is blackened to regain the lost level, and this node turns red. With a
        // red right sibling, its black left child becomes the new red top: this node goes black on
        // its left with left and that child's left subtree, and the sibling is rebuilt on the
        // right around that child's right subtree. A black sibling goes to
        // balanceLeftBlackSibling.
        if (left.isRed())
        {
            return new RedNonLeafNode<K, V>(node, makeBlack(left), right);
        }
        else if (right.isRed())
        {
            Node<K, V> rightNode = right.asNode();
            ImmutableTreeMap<K, V> rightRight = rightNode.getRight();
            // The red sibling's left child must be non-empty; asNode throws
            // UnsupportedOperationException on the empty map.
            Node<K, V> rightLeft = rightNode.getLeft().asNode();
            assert !rightLeft.isRed();
            ImmutableTreeMap<K, V> rightLeftRight = rightLeft.getRight();
            Node<K, V> newRight;
            if (rightLeftRight.isRed())
            {
                newRight = new RedNonLeafNode<K, V>(rightNode, makeBlack(rightLeftRight), rightRight);
            }
            else
            {
                newRight = balanceLeftBlackSibling(rightNode, rightLeftRight, rightRight);
            }
            return new RedNonLeafNode<K, V>(rightLeft, createBlackNode(node, left, rightLeft.getLeft()), newRight);
        }
        else
        {
            return balanceLeftBlackSibling(node, left, right);
        }
    }

    // Case of balanceLeft where the right subtree is a black node.
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceLeftBlackSibling(
        Node<K, V> node,
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> r)
    {
        // r must be a node, since asNode throws on the empty map. A red child of the sibling, the
        // left one checked first, rotates up as the new red top with black nodes on both sides,
        // giving the short left side its missing level.
        Node<K, V> right = r.asNode();
        ImmutableTreeMap<K, V> rightLeft = right.getLeft();
        ImmutableTreeMap<K, V> rightRight = right.getRight();
        if (rightLeft.isRed())
        {
            Node<K, V> rightLeftNode = rightLeft.asNode();
            return new RedNonLeafNode<K, V>(
                rightLeftNode,
                createBlackNode(node, left, rightLeftNode.getLeft()),
                createBlackNode(right, rightLeftNode.getRight(), rightRight));
        }
        else if (rightRight.isRed())
        {
            return new RedNonLeafNode<K, V>(right, createBlackNode(node, left, rightLeft), makeBlack(rightRight));
        }
        else
        {
            // With no red child to borrow, the sibling turns red so both sides match the shorter
            // height.
            return new BlackNonLeafNode<K, V>(node, left, makeRed(right));
        }
    }

    // Rebalances after the right subtree lost one black level through a removal.
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceRight(
        Node<K, V> node,
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> right)
    {
        // Mirror of balanceLeft for a right side one level short, with the red sibling's black
        // right child becoming the new top.
        if (right.isRed())
        {
            return new RedNonLeafNode<K, V>(node, left, makeBlack(right));
        }
        else if (left.isRed())
        {
            Node<K, V> leftNode = left.asNode();
            ImmutableTreeMap<K, V> leftLeft = leftNode.getLeft();
            // The red sibling's right child must be non-empty, or asNode throws
            // UnsupportedOperationException.
            Node<K, V> leftRight = leftNode.getRight().asNode();
            assert !leftRight.isRed();
            ImmutableTreeMap<K, V> leftRightLeft = leftRight.getLeft();
            Node<K, V> newLeft;
            if (leftRightLeft.isRed())
            {
                newLeft = new RedNonLeafNode<K, V>(leftNode, leftLeft, makeBlack(leftRightLeft));
            }
            else
            {
                newLeft = balanceRightBlackSibling(leftNode, leftLeft, leftRightLeft);
            }
            return new RedNonLeafNode<K, V>(leftRight, newLeft, createBlackNode(node, leftRight.getRight(), right));
        }
        else
        {
            return balanceRightBlackSibling(node, left, right);
        }
    }

    // Case of balanceRight where the left subtree is a black node.
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceRightBlackSibling(
        Node<K, V> node,
        ImmutableTreeMap<K, V> l,
        ImmutableTreeMap<K, V> right)
    {
        // Mirror of balanceLeftBlackSibling; the sibling's left child is checked for red before
        // its right child.
        Node<K, V> left = l.asNode();
        ImmutableTreeMap<K, V> leftLeft = left.getLeft();
        ImmutableTreeMap<K, V> leftRight = left.getRight();
        if (leftLeft.isRed())
        {
            return new RedNonLeafNode<K, V>(left, makeBlack(leftLeft), createBlackNode(node, leftRight, right));
        }
        else if (leftRight.isRed())
        {
            Node<K, V> leftRightNode = leftRight.asNode();
            return new RedNonLeafNode<K, V>(
                leftRightNode,
                createBlackNode(left, leftLeft, leftRightNode.getLeft()),
                createBlackNode(node, leftRightNode.getRight(), right));
        }
        else
        {
            // Same recolor as in balanceLeftBlackSibling. This subtree comes back one black level short.
            return new BlackNonLeafNode<K, V>(node, makeRed(left), right);
        }
    }

    private static <K extends Comparable<? super K>, V> Node<K, V> makeBlack(ImmutableTreeMap<K, V> n)
    {
        // Rebuilds the node black with the same children; createBlackNode picks the leaf form when
        // both are empty.
        assert n.isRed();
        Node<K, V> node = n.asNode();
        return createBlackNode(node, node.getLeft(), node.getRight());
    }

    // A red subtree taken out as a map of its own is recolored black, as every root must be.
    private static <K extends Comparable<? super K>, V> ImmutableTreeMap<K, V> asRoot(ImmutableTreeMap<K, V> n)
    {
        return n.isRed() ? makeBlack(n) : n;
    }

    /**
     * Rebuilds a black node red with the same children, lowering its black height by one.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> makeRed(Node<K, V> node)
    {
        assert !node.isRed();
        return createRedNode(node, node.getLeft(), node.getRight());
    }

    private static <K extends Comparable<? super K>, V> Node<K, V> createBlackNode(
        Node<K, V> node,
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> right)
    {
        // Only key and value come from node; the class is chosen by the children, so a childless
        // node is always built as a leaf.
        return left.isEmpty() && right.isEmpty()
            ? new BlackLeafNode<K, V>(node)
            : new BlackNonLeafNode<K, V>(node, left, right);
    }

    private static <K extends Comparable<? super K>, V> Node<K, V> createRedNode(
        Node<K, V> node,
        ImmutableTreeMap<K, V> left,
        ImmutableTreeMap<K, V> right)
    {
        return left.isEmpty() && right.isEmpty()
            ? new RedLeafNode<K, V>(node)
            : new RedNonLeafNode<K, V>(node, left, right);
    }

    @SuppressWarnings("unchecked")
    public static <K extends Comparable<? super K>, V> ImmutableTreeMap<K, V> create()
    {
        // The unchecked cast holds for every K and V because the empty map stores no keys or
        // values; every call returns the same instance.
        return (ImmutableTreeMap<K, V>) EMPTY_MAP;
    }

    public static <K extends Comparable<? super K>, V> ImmutableTreeMap<K, V> create(Map<? extends K, ? extends V> m)
    {
        // Inserts each entry of m into the empty map; an empty m yields the shared empty map.
        return ImmutableTreeMap.<K, V>create().withAll(m);
    }
}
