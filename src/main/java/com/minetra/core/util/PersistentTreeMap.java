/*
 * Stores an immutable sorted map as a red-black tree, where each node is itself a map over its
 * subtree and a Map.Entry for its own key and value. Public withEntry and withoutKey run only on a
 * root and go through the package-level with2 and removeFrom, which walk down by key comparison
 * and rebuild only the nodes on the path, sharing every untouched subtree. Insertion repaints
 * locally inside BlackNode.with2, and removal joins subtrees with merge and restores colors with
 * the balance helpers; a red result is repainted black at the root. Lookups, navigation and range
 * views descend from the root using k.compareTo(key), and iteration walks the tree in order
 * lazily.
 */
package com.minetra.core.util;

import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Persistent {@link Map} implemented as a red-black tree.
 *
 * <p><pre>
 * The map is sorted according to the {@linkplain Comparable natural
 * ordering} of its keys.
 *
 * Properties:
 *
 * - The root to leaf path always contains the same number of black nodes (black-height)
 * - No red node has a red child
 * - The left branch contains the smaller elements
 *
 * Instances are immutable; every modification returns a new map.
 *</pre>
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 * @see Map
 */
public abstract class PersistentTreeMap<K extends Comparable<? super K>, V> extends AbstractMap<K, V> implements FluentNavigableMap<K,V> {

    /**
     * A single instance serves every K and V, because it stores no keys or values; every empty
     * subtree in every tree is this object.
     */
    private static final EmptyMap<?, ?> EMPTY = new EmptyMap<>();

    /**
     * Builds the tree by inserting the entries of m one at a time, in m's own entrySet order,
     * starting from the shared empty map.
     */
    public static <K extends Comparable<? super K>, V> PersistentTreeMap<K, V> copyOf(Map<? extends K, ? extends V> m) {
        return PersistentTreeMap.<K, V>empty().insertAll(m);
    }

    /**
     * Returns the shared empty map.
     */
    public static <K extends Comparable<? super K>, V> PersistentTreeMap<K, V> empty() {
        // Unchecked cast of the shared empty instance; it never reads or returns a K or V, so any
        // type arguments fit.
        return (PersistentTreeMap<K, V>) EMPTY;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // public API
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns an persistent {@link Map} that has all the elements of this map, with the added (key, value) pair.
     */
    public abstract PersistentTreeMap<K, V> withEntry(K k, V v);

    /**
     * Returns an persistent {@link Map} that has all the elements of this map, without the given key.
     */
    public abstract PersistentTreeMap<K, V> withoutKey(K k);

    /**
     * Returns an persistent {@link Map} that has all the elements of the current map and the given {@code m} map.
     * If one of the keys already exists in the tree, it is overwritten with the value of {@code m}
     */
    public PersistentTreeMap<K, V> insertAll(Map<? extends K,? extends V> m) {
        // Each withEntry returns a new root, so the loop threads the latest result; for an empty m
        // the receiver itself comes back.
        PersistentTreeMap<K, V> result = this;
        // When two entries compare equal, the later one overwrites the earlier, since withEntry
        // replaces the value of an existing key.
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            result = result.withEntry(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * These key methods delegate to the entry lookups and return null when there is no such entry,
     * as in the empty map.
     */
    @Override public final K lowerKey(K k)   { final Entry<K, V> e = lowerEntry(k);   return e == null ? null : e.getKey(); }
    @Override public final K floorKey(K k)   { final Entry<K, V> e = floorEntry(k);   return e == null ? null : e.getKey(); }
    @Override public final K ceilingKey(K k) { final Entry<K, V> e = ceilingEntry(k); return e == null ? null : e.getKey(); }
    @Override public final K higherKey(K k)  { final Entry<K, V> e = higherEntry(k);  return e == null ? null : e.getKey(); }
    @Override public final K firstKey()      { final Entry<K, V> e = firstEntry();    return e == null ? null : e.getKey(); }
    @Override public final K lastKey()       { final Entry<K, V> e = lastEntry();     return e == null ? null : e.getKey(); }

    /**
     * The map is immutable, so removing and returning an end entry in place is not offered;
     * withoutKey gives a new map instead.
     */
    @Override public final Entry<K, V> pollFirstEntry()  { throw new UnsupportedOperationException(); }
    @Override public final Entry<K, V> pollLastEntry()   { throw new UnsupportedOperationException(); }

    /**
     * Both descending views wrap this same map rather than building a reversed tree.
     */
    @Override public final FluentNavigableMap<K, V> descendingMap() { return new UnmodifiableNavigableMap<>(this); }
    @Override public final IterableNavigableSet<K> navigableKeySet() { return new KeySet<>(this); }
    @Override public IterableNavigableSet<K> descendingKeySet() { return descendingMap().keySet(); }

    @Override public final IterableNavigableSet<K> keySet()                                  { return navigableKeySet(); }
    /**
     * The single-bound views use the NavigableMap defaults: the lower bound is inclusive and the
     * upper bound exclusive.
     */
    @Override public final FluentNavigableMap<K, V> subMap(K from, K to)                     { return subMap(from, true, to, false); }
    @Override public final FluentNavigableMap<K, V> headMap(K to)                            { return headMap(to, false); }
    @Override public final FluentNavigableMap<K, V> tailMap(K from)                          { return tailMap(from, true); }

    /**
     * Returns the number of black nodes on each path from this node to a leaf.
     * Throws an {@link MinetraException} when the red-black properties are violated.
     *
     * A leaf is an empty node
     */
    public abstract int blackHeight();


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private API
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static <K extends Comparable<? super K>, V> PersistentTreeMap<K, V> merge(PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
        // Either side empty means nothing needs joining; the other subtree is returned as it
        // stands.
        if (right.isEmpty()) return left;
        if (left.isEmpty()) return right;
        // Both sides hold entries here, so asNode cannot hit the empty map's exception.
        return mergeNodes(left.asNode(), right.asNode());
    }

    /**
     * Joins two sibling subtrees after their parent's entry is removed; every key in left sorts
     * below every key in right, so the inner edges, left's right and right's left, are merged
     * first and the result is placed between them.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> mergeNodes(EntryNode<K, V> left, EntryNode<K, V> right) {
        final PersistentTreeMap<K, V> leftLeft = left.getLeft();
        final PersistentTreeMap<K, V> leftRight = left.getRight();
        final PersistentTreeMap<K, V> rightLeft = right.getLeft();
        final PersistentTreeMap<K, V> rightRight = right.getRight();

        // The four cases follow the root colors: a red root keeps its outer child and pushes the
        // merge inward toward the other tree.
        if (left.isRed()) {
            if (right.isRed()) {
                // Both roots red: the inner parts are merged, and a red merged root is lifted up
                // to sit between the two former roots.
                final PersistentTreeMap<K, V> middle = merge(leftRight, rightLeft);
                if (middle.isRed()) {
                    final EntryNode<K, V> middleNode = middle.asNode();
                    // Example: left root 10 red, right root 30 red, merged middle rooted at red 20
                    // gives 20 over (10 with 10's left and 20's left) and (30 with 20's right and
                    // 30's right).
                    return new RedNode<K, V>(middleNode, redNode(left, leftLeft, middleNode.getLeft()), redNode(right, middleNode.getRight(), rightRight));
                } else {
                    // A black middle is hung under the right root, and the left root becomes the
                    // new top with that as its right child.
                    return new RedNode<K, V>(left, leftLeft, redNode(right, middle, rightRight));
                }
            } else {
                // Only the left root is red: it stays on top, and its right child is merged with
                // the whole right tree.
                return redNode(left, leftLeft, merge(leftRight, right));
            }
        } else if (right.isRed()) {
            // Mirror case: only the right root is red, so the whole left tree merges into its left
            // child.
            return redNode(right, merge(left, rightLeft), rightRight);
        } else {
            // Both roots black: merging the inner parts may lose one black level, which the black
            // branch below handles.
            final PersistentTreeMap<K, V> middle = merge(leftRight, rightLeft);
            if (middle.isRed()) {
                final EntryNode<K, V> middleNode = middle.asNode();
                // A red middle becomes the new red root with both former roots as black children,
                // which keeps black heights even.
                return new RedNode<K, V>(middleNode, blackNode(left, leftLeft, middleNode.getLeft()), blackNode(right, middleNode.getRight(), rightRight));
            } else {
                // Otherwise the right root is rebuilt black over the middle and the join goes
                // through balanceLeft, as the left side may now be one black level short.
                return balanceLeft(left, leftLeft, blackNode(right, middle, rightRight));
            }
        }
    }

    /**
     * Rebuilds node over left and right when left is the side that may be one black level shorter,
     * as after removing from a black left child.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> balanceLeft(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
        // A red left child is repainted black, which gives back the missing black level; node
        // becomes red above it.
        if (left.isRed()) {
            return new RedNode<K, V>(node, PersistentTreeMap.<K, V>blacken(left), right);
        } else if (right.isRed()) {
            // Right child is red, so its left child is black and non-empty; that child is rotated
            // up to become the new red root.
            final EntryNode<K, V> rightNode = right.asNode();
            final PersistentTreeMap<K, V> rightRight = rightNode.getRight();
            final EntryNode<K, V> rightLeft = rightNode.getLeft().asNode();
            assert !rightLeft.isRed();
            final PersistentTreeMap<K, V> rightLeftRight = rightLeft.getRight();
            final EntryNode<K, V> newRight;
            // If the rotated node's right child is red, repainting it black restores its side;
            // otherwise balanceRight rebalances the remaining right part.
            if (rightLeftRight.isRed()) {
                newRight = new RedNode<K, V>(rightNode, blacken(rightLeftRight), rightRight);
            } else {
                newRight = balanceRight(rightNode, rightLeftRight, rightRight);
            }
            return new RedNode<K, V>(rightLeft, blackNode(node, left, rightLeft.getLeft()), newRight);
        } else {
            // Both children black: balanceRight decides by the colors of right's own children.
            return balanceRight(node, left, right);
        }
    }

    /**
     * Precondition: r is non-empty, since asNode on the empty map throws
     * UnsupportedOperationException.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> balanceRight(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> r) {
        final EntryNode<K, V> right = r.asNode();
        final PersistentTreeMap<K, V> rightLeft = right.getLeft();
        final PersistentTreeMap<K, V> rightRight = right.getRight();
        // A red inner grandchild is rotated up to become the red root, with node and right as its
        // black children.
        if (rightLeft.isRed()) {
            final EntryNode<K, V> rightLeftNode = rightLeft.asNode();
            return new RedNode<K, V>(rightLeftNode, blackNode(node, left, rightLeftNode.getLeft()), blackNode(right, rightLeftNode.getRight(), rightRight));
        } else if (rightRight.isRed()) {
            // A red outer grandchild lets right become the red root, with node on its left and the
            // grandchild repainted black.
            return new RedNode<K, V>(right, blackNode(node, left, rightLeft), blacken(rightRight));
        } else {
            // Neither grandchild red: right is repainted red, lowering its black height by one to
            // match the short left side.
            return new BlackNode<K, V>(node, left, redden(right));
        }
    }

    /**
     * Mirror of balanceLeft, used when right is the side that may be one black level short, as
     * after removing from a black right child.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> rebalanceLeft(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
        // A red right child is repainted black to give back the missing level.
        if (right.isRed()) {
            return new RedNode<K, V>(node, left, PersistentTreeMap.<K, V>blacken(right));
        } else if (left.isRed()) {
            // Left child is red, so its right child is black and non-empty and is rotated up as
            // the new red root.
            final EntryNode<K, V> leftNode = left.asNode();
            final PersistentTreeMap<K, V> leftLeft = leftNode.getLeft();
            final EntryNode<K, V> leftRight = leftNode.getRight().asNode();
            assert !leftRight.isRed();
            final PersistentTreeMap<K, V> leftRightLeft = leftRight.getLeft();
            final EntryNode<K, V> newLeft;
            if (leftRightLeft.isRed()) {
                newLeft = new RedNode<K, V>(leftNode, leftLeft, blacken(leftRightLeft));
            } else {
                newLeft = rebalanceRight(leftNode, leftLeft, leftRightLeft);
            }
            // node moves down to the right as a black node over the rotated node's former right
            // child and the original right.
            return new RedNode<K, V>(leftRight, newLeft, blackNode(node, leftRight.getRight(), right));
        } else {
            // Both children black: rebalanceRight decides by the colors of left's own children.
            return rebalanceRight(node, left, right);
        }
    }

    /**
     * Precondition: l is non-empty, since asNode on the empty map throws.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> rebalanceRight(EntryNode<K, V> node, PersistentTreeMap<K, V> l, PersistentTreeMap<K, V> right) {
        final EntryNode<K, V> left = l.asNode();
        final PersistentTreeMap<K, V> leftLeft = left.getLeft();
        final PersistentTreeMap<K, V> leftRight = left.getRight();
        // A red outer grandchild lets left become the red root, with the grandchild repainted
        // black and node moved down to the right.
        if (leftLeft.isRed()) {
            return new RedNode<K, V>(left, blacken(leftLeft), blackNode(node, leftRight, right));
        } else if (leftRight.isRed()) {
            final EntryNode<K, V> leftRightNode = leftRight.asNode();
            return new RedNode<K, V>(leftRightNode, blackNode(left, leftLeft, leftRightNode.getLeft()), blackNode(node, leftRightNode.getRight(), right));
        } else {
            // No red grandchild: left is repainted red so both sides of the black node lose one
            // level equally.
            return new BlackNode<K, V>(node, redden(left), right);
        }
    }

    /**
     * Repaints a red subtree root black over the same children; the assert requires the input to
     * be red.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> blacken(PersistentTreeMap<K, V> n) {
        assert n.isRed();
        final EntryNode<K, V> node = n.asNode();
        return blackNode(node, node.getLeft(), node.getRight());
    }

    /**
     * Used before treating a subtree as a root, since red roots throw rootError from withEntry and
     * withoutKey.
     */
    private static <K extends Comparable<? super K>, V> PersistentTreeMap<K, V> blackRoot(PersistentTreeMap<K, V> n) {
        return n.isRed() ? PersistentTreeMap.<K, V>blacken(n) : n;
    }

    /**
     * Repaints a black node red over the same children; the assert requires the input to be black.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> redden(EntryNode<K, V> node) {
        assert !node.isRed();
        return redNode(node, node.getLeft(), node.getRight());
    }

    /**
     * Chooses the leaf class when both children are empty, which keeps BranchNode's constructor
     * assert true.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> blackNode(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
        return left.isEmpty() && right.isEmpty() ? new BlackLeaf<K, V>(node) : new BlackNode<K, V>(node, left, right);
    }

    /**
     * Same leaf-or-branch choice as blackNode, for red nodes.
     */
    private static <K extends Comparable<? super K>, V> EntryNode<K, V> redNode(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
        return left.isEmpty() && right.isEmpty() ? new RedLeaf<K, V>(node) : new RedNode<K, V>(node, left, right);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // structural functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    abstract boolean isRed();
    /**
     * Returns the receiver as an entry node; on the empty map it throws, so callers check isEmpty
     * or color first.
     */
    abstract EntryNode<K, V> asNode();

    /**
     * Inserts or replaces the entry in this subtree. Returns the same node when nothing changes;
     * the returned node may be red and is rebalanced or blackened by the caller.
     */
    abstract EntryNode<K, V> with2(K k, V v);
    /**
     * Removes k from this subtree without repainting the result's root; it returns the same object
     * when k is absent, which callers test by identity.
     */
    abstract PersistentTreeMap<K, V> removeFrom(K k);

    /**
     * Iterates the entries in ascending key order.
     */
    abstract Iterator<Entry<K, V>> entryIterator();

    /**
     * Iterates the entries in descending key order.
     */
    abstract Iterator<Entry<K, V>> descendingIterator();
    
    /**
     * A null comparator signals natural ordering, matching the compareTo calls used for every
     * lookup.
     */
    @Override
    public final Comparator<? super K> comparator() { return null; }

    /**
     * Convenience for nodes that need the shared empty map as a child or as a result.
     */
    final PersistentTreeMap<K, V> emptyNode() { return this.<K, V>empty(); }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // immutable implementations
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The empty map, shared by all empty trees (see {@link #empty()}).
     */
    private static final class EmptyMap<K extends Comparable<? super K>, V> extends PersistentTreeMap<K, V> {
        /**
         * Every lookup on the empty map answers as for no entries: zero, false or null.
         */
        @Override public int size()                               { return 0; }
        @Override public boolean isEmpty()                        { return true; }
        @Override public boolean containsValue(Object value)      { return false; }
        @Override public boolean containsKey(Object key)          { return false; }
        @Override public V get(Object key)                        { return null; }
        @Override public Set<Entry<K, V>> entrySet()              { return Collections.emptySet(); }
        @Override public Set<Entry<K, V>> entrySet2()             { return entrySet(); }
        @Override public int blackHeight()                        { return 0; }

        @Override Iterator<Entry<K, V>> entryIterator()           { return entrySet().iterator(); }
        @Override Iterator<Entry<K, V>> descendingIterator()      { return entryIterator(); }

        @Override boolean isRed()                                 { return false; }
        @Override EntryNode<K, V> asNode()                        { throw new UnsupportedOperationException(); }
        /**
         * A new root must be black, so inserting into an empty map gives a black leaf.
         */
        @Override public PersistentTreeMap<K, V> withEntry(K k, V v)     { return new BlackLeaf<K, V>(k, v); }
        /**
         * Inside a tree a new entry starts red, so black heights along the path do not change; the
         * parent rebalances if needed.
         */
        @Override EntryNode<K, V> with2(K k, V v)               { return new RedLeaf<K, V>(k, v); }
        /**
         * Removing from an empty map leaves it unchanged and returns the same instance.
         */
        @Override public PersistentTreeMap<K, V> withoutKey(K k)         { return this; }
        @Override PersistentTreeMap<K, V> removeFrom(K k)               { return this; }

        @Override public Entry<K, V> lowerEntry(K k)   { return null; }
        @Override public Entry<K, V> floorEntry(K k)   { return null; }
        @Override public Entry<K, V> ceilingEntry(K k) { return null; }
        @Override public Entry<K, V> higherEntry(K k)  { return null; }

        @Override public Entry<K, V> firstEntry() { return null; }
        @Override public Entry<K, V> lastEntry()  { return null; }

        @Override public FluentNavigableMap<K, V> subMap(K from, boolean fromInc, K to, boolean toInc) { return this; }
        @Override public FluentNavigableMap<K, V> headMap(K to, boolean inclusive)    { return this; }
        @Override public FluentNavigableMap<K, V> tailMap(K from, boolean inclusive)  { return this; }

    }

    /**
     * Base of every non-empty node: it holds the key and value and also serves as that entry when
     * iterating or navigating.
     */
    private static abstract class EntryNode<K extends Comparable<? super K>, V>  extends PersistentTreeMap<K, V> implements Map.Entry<K, V> {
        /**
         * Immutable fields; color-changing helpers copy them into new nodes instead of altering a
         * node.
         */
        final K key;
        final V value;

        private EntryNode(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        // public accessors
        /////////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override public final boolean isEmpty()     { return false; }
        @Override public final K getKey()            { return key; }
        @Override public final V getValue()          { return value; }
        @Override public final V setValue(V v)       { throw new UnsupportedOperationException(); }
        @Override final EntryNode<K, V> asNode()     { return this; }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        // private helpers
        /////////////////////////////////////////////////////////////////////////////////////////////////////////

        abstract PersistentTreeMap<K, V> getLeft();
        abstract PersistentTreeMap<K, V> getRight();

        /**
         * Returns k.compareTo(key): negative when k sorts before this key, zero on a match,
         * positive after it; every descent branches on this sign.
         */
        final int headMapExclusive(K k)               { return k.compareTo(key); }
        /**
         * Null-aware value equality, so with2 can return the unchanged node when the same value is
         * stored again.
         */
        final boolean valueEquals(V v)               { return value == null ? v == null : value.equals(v); }
        /**
         * Red nodes throw this from the root-only operations withEntry and withoutKey, since a
         * tree's root is always built black.
         */
        final MinetraException rootError()             { return new MinetraException(2, "Root must always be black"); }

        @Override
        public final FluentNavigableMap<K, V> subMap(K from, boolean fromInc, K to, boolean toInc) {
            // Applies the lower bound first, then the upper bound to that result; each step builds
            // a new map.
            return tailMap(from, fromInc).headMap(to, toInc);
        }
    }

    /**
     * A node with no children: its left and right are the empty map, and it holds exactly one
     * entry.
     */
    private static abstract class LeafNode<K extends Comparable<? super K>, V> extends EntryNode<K, V> {
        private LeafNode(K key, V value) {
            super(key, value);
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        // public accessors
        /////////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override public final int size()                          { return 1; }
        /**
         * Matches with equals rather than compareTo, so it gives a plain equality answer for this
         * one key.
         */
        @Override public final boolean containsKey(Object _k)      { return this.key.equals(_k); }
        @Override public final V get(Object _k)                    { return this.key.equals(_k) ? value : null; }
        /**
         * Returning the empty map lets the balance helpers treat leaves like branches with empty
         * children.
         */
        @Override final PersistentTreeMap<K, V> getLeft()        { return emptyNode(); }
        @Override final PersistentTreeMap<K, V> getRight()       { return emptyNode(); }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        // delegated accessors
        /////////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override public final Set<Entry<K, V>> entrySet()        { return Collections.<Entry<K, V>>singleton(this); }
        @Override public final Set<Entry<K, V>> entrySet2()       { return entrySet(); }

        /**
         * Single-shot iterator that yields this leaf once and then throws NoSuchElementException.
         */
        @Override final Iterator<Entry<K, V>> entryIterator() {
            return new BaseIterator<Entry<K, V>>() {
                private boolean visited;

                @Override public boolean hasNext()  { return !visited; }

                @Override public Entry<K, V> next() {
                    if (visited) throw new NoSuchElementException();
                    visited = true;
                    return LeafNode.this;
                }
            };
        }

        @Override final Iterator<Entry<K, V>> descendingIterator() { return entryIterator(); }

        /**
         * Matches with equals; on a miss it returns this, which tells the parent by identity that
         * nothing changed.
         */
        @Override final PersistentTreeMap<K, V> removeFrom(K k) {
            return key.equals(k) ? emptyNode() : this;
        }

        /**
         * Example with key 5: lowerEntry(7) gives 7.compareTo(5) > 0, so the leaf is returned;
         * lowerEntry(5) gives 0 and so null.
         */
        @Override public final Entry<K, V> lowerEntry(K k)   { return headMapExclusive(k) > 0 ? this : null; }
        @Override public final Entry<K, V> floorEntry(K k)   { return headMapExclusive(k) >= 0 ? this : null; }
        @Override public final Entry<K, V> ceilingEntry(K k) { return headMapExclusive(k) <= 0 ? this : null; }
        @Override public final Entry<K, V> higherEntry(K k)  { return headMapExclusive(k) < 0 ? this : null; }

        @Override public Entry<K, V> firstEntry() { return this; }
        @Override public Entry<K, V> lastEntry()  { return this; }

        /**
         * With key 5, headMap(5, true) keeps the leaf since cmp is 0; headMap(5, false) needs cmp
         * > 0 and so returns the empty map.
         */
        @Override public final FluentNavigableMap<K, V> headMap(K to, boolean inclusive) {
            final int cmp = headMapExclusive(to);
            return inclusive ? (cmp >= 0 ? this : emptyNode()) : (cmp > 0 ? this : emptyNode());
        }

        /**
         * With key 5, tailMap(3, false) keeps the leaf because 3 sorts before 5; tailMap(5, false)
         * returns the empty map.
         */
        @Override public final FluentNavigableMap<K, V> tailMap(K from, boolean inclusive) {
            final int cmp = headMapExclusive(from);
            return inclusive ? (cmp <= 0 ? this : emptyNode()) : (cmp < 0 ? this : emptyNode());
        }
    }

    /**
     * Black node without children; it has black height 1 and can be a root.
     */
    private static final class BlackLeaf<K extends Comparable<? super K>, V> extends LeafNode<K, V> {
        private BlackLeaf(K key, V value) {
            super(key, value);
        }

        private BlackLeaf(EntryNode<K, V> node) {
            this(node.key, node.value);
        }

        @Override boolean isRed()   { return false; }
        @Override public int blackHeight() { return 1; }

        @Override
        public PersistentTreeMap<K, V> withEntry(K k, V v) {
            // A black leaf can be a root, and its with2 result always has a black top, so no
            // repaint is needed here.
            return with2(k, v);
        }

        @Override
        EntryNode<K, V> with2(K k, V v) {
            // A match replaces only the value; a new key adds a red leaf below this black leaf.
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                return valueEquals(v) ? this : new BlackLeaf<K, V>(this.key, v);
            } else {
                final LeafNode<K, V> newLeaf = new RedLeaf<K, V>(k, v);
                // A positive cmp means k sorts after this key, so the new red leaf goes to the
                // right.
                return cmp >= 0
                        ? new BlackNode<K, V>(this, emptyNode(), newLeaf)
                        : new BlackNode<K, V>(this, newLeaf, emptyNode());
            }
        }

        @Override public PersistentTreeMap<K, V> withoutKey(K k) { return removeFrom(k); }
    }

    /**
     * Red node without children; it never serves as a root, so withEntry and withoutKey throw.
     */
    private static final class RedLeaf<K extends Comparable<? super K>, V> extends LeafNode<K, V> {
        private RedLeaf(K key, V value) {
            super(key, value);
        }

        private RedLeaf(EntryNode<K, V> node) {
            this(node.key, node.value);
        }

        @Override boolean isRed()   { return true; }
        /**
         * Red nodes add no black level, so a red leaf counts as 0.
         */
        @Override public int blackHeight() { return 0; }

        @Override public PersistentTreeMap<K, V> withEntry(K k, V v) { throw rootError(); }

        @Override
        EntryNode<K, V> with2(K k, V v) {
            // The result can be a red node with a red child; the enclosing BlackNode.with2
            // resolves that by rotation.
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                return valueEquals(v) ? this : new RedLeaf<K, V>(this.key, v);
            } else {
                final LeafNode<K, V> newLeaf = new RedLeaf<K, V>(k, v);
                return cmp >= 0
                        ? new RedNode<K, V>(this, emptyNode(), newLeaf)
                        : new RedNode<K, V>(this, newLeaf, emptyNode());
            }
        }

        @Override public PersistentTreeMap<K, V> withoutKey(K k) { throw rootError(); }
    }

    /**
     * Node with at least one non-empty child; it finds keys by comparison and iterates by walking
     * its subtrees in order.
     */
    private static abstract class BranchNode<K extends Comparable<? super K>, V> extends EntryNode<K, V> {
        private final PersistentTreeMap<K, V> left;
        private final PersistentTreeMap<K, V> right;

        private BranchNode(K key, V value, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
            super(key, value);
            // Identity check against the shared empty instance; blackNode and redNode keep a
            // childless node from reaching here.
            assert left != emptyNode() || right != emptyNode();
            this.left = left;
            this.right = right;
        }

        /**
         * Counts by walking the whole subtree on every call; no size is stored.
         */
        @Override public final int size()                    { return getLeft().size() + 1 + getRight().size(); }
        @Override public final boolean containsKey(Object _k){
            // Unchecked cast; the comparison in headMapExclusive then runs on the given key's
            // compareTo.
            final K k = castKey(_k);
            final int cmp = headMapExclusive(k);
            return cmp == 0 || childFor(cmp).containsKey(k);
        }
        @Override public final V get(Object _k){
            final K k = castKey(_k);
            final int cmp = headMapExclusive(k);
            return cmp == 0 ? value : childFor(cmp).get(k);
        }

        private K castKey(Object _k) {
            return (K) _k;
        }

        /**
         * Zero or positive goes right; callers check for zero first when a match must stop the
         * descent.
         */
        final PersistentTreeMap<K, V> childFor(int cmp) {
            return cmp >= 0 ? getRight() : getLeft();
        }

        /**
         * The set is built anew on each call, iterating in ascending order.
         */
        @Override public final Set<Entry<K, V>> entrySet()                    { return new SizedEntrySet() { @Override public Iterator iterator() { return entryIterator(); } }; }
        /**
         * Same kind of set as entrySet but iterating in descending order.
         */
        @Override public Set<Entry<K, V>> entrySet2()                            { return new SizedEntrySet() { @Override public Iterator iterator() { return descendingIterator(); } }; }
        /**
         * Lazy in-order walk: the left subtree first, then this node, then the right subtree.
         */
        @Override final Iterator<Entry<K, V>> entryIterator() {
            return new BaseIterator<Entry<K, V>>() {
                private boolean selfVisited;
                private Iterator<Entry<K, V>> childIterator = getLeft().entryIterator();

                // Before this node is returned there is always at least this node left, so hasNext
                // is true.
                @Override public boolean hasNext()   { return selfVisited ? childIterator.hasNext() : true; }

                @Override public Entry<K, V> next() {
                    // After this node is returned only the right subtree remains.
                    if (selfVisited) return childIterator.next();

                    if (childIterator.hasNext()) return childIterator.next();
                    // The switch happens once the left iterator is drained, just before this node
                    // is returned, so the right subtree starts on the next call.
                    selfVisited = true;
                    childIterator = getRight().entryIterator();
                    return BranchNode.this;
                }
            };
        }

        /**
         * Mirror of entryIterator: the right subtree first, then this node, then the left subtree.
         */
        @Override final Iterator<Entry<K, V>> descendingIterator() {
            return new BaseIterator<Entry<K, V>>() {
                private boolean selfVisited;
                private Iterator<Entry<K, V>> childIterator = getRight().descendingIterator();

                @Override public boolean hasNext() { return selfVisited ? childIterator.hasNext() : true; }
                
                @Override
                public Entry<K, V> next() {
                    if(selfVisited) return childIterator.next();

                    if(childIterator.hasNext()) return childIterator.next();
                    selfVisited = true;
                    childIterator = getLeft().descendingIterator();
                    return BranchNode.this;
                }
            };
        }

        @Override final PersistentTreeMap<K, V>  getLeft()   { return this.left; }
        @Override final PersistentTreeMap<K, V>  getRight()  { return this.right; }

        /**
         * Descends toward k and rebuilds the path on the way back up; the root repaint is left to
         * BlackNode.withoutKey.
         */
        @Override final PersistentTreeMap<K, V> removeFrom(K k) {
            final int cmp = headMapExclusive(k);
            // Match: this node's entry is dropped by joining its two children.
            if (cmp == 0) return merge(getLeft(), getRight());

            final PersistentTreeMap<K, V> oldChild = childFor(cmp);
            final PersistentTreeMap<K, V> newChild = oldChild.removeFrom(k);

            // A miss below returns this; otherwise a red old child just rebuilds this node red
            // over the new child, and a black one goes through a balance helper for the side that
            // changed.
            if (newChild == oldChild) return this;
            else if (cmp >= 0) return oldChild.isRed()
                    ? redNode(this, getLeft(), newChild)
                    : rebalanceLeft(this, getLeft(), newChild);
            else return oldChild.isRed()
                    ? redNode(this, newChild, getRight())
                    : balanceLeft(this, newChild, getRight());
        }

        /**
         * Checks that both children have equal black height and returns it; called by blackHeight
         * on branch nodes.
         */
        final int childHeight() {
            int leftDepth = getLeft().blackHeight();
            int rightDepth = getRight().blackHeight();

            // Unequal heights break the red-black rule, and this reports it with code 2.
            if (leftDepth != rightDepth) throw new MinetraException(2, "Depths not equal");
            return leftDepth;
        }

        /**
         * Finds the greatest entry whose key sorts strictly before k.
         */
        @Override public final Entry<K, V> lowerEntry(K k) {
            final int cmp = headMapExclusive(k);
            // Exact match: the answer is the largest entry in the left subtree, or null when that
            // subtree is empty.
            if (cmp == 0) {
                final PersistentTreeMap<K, V> child = getLeft();
                return child == null ? null : child.lastEntry();
            } else {
                final PersistentTreeMap<K, V> child = childFor(cmp);
                final Entry<K, V> entry = child.lowerEntry(k);
                // When the subtree has no answer and k sorts after this key, this node is the
                // answer. Example: root 10 with children 5 and 20, lowerEntry(15) finds nothing
                // under 20 and returns 10.
                return entry != null ? entry : cmp > 0 ? this : null;
            }
        }

        /**
         * Like lowerEntry but an exact match returns this node itself.
         */
        @Override public final Entry<K, V> floorEntry(K k) {
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                return this;
            } else {
                final PersistentTreeMap<K, V> child = childFor(cmp);
                final Entry<K, V> entry = child.floorEntry(k);
                return entry != null ? entry : cmp > 0 ? this : null;
            }
        }

        /**
         * Mirror of floorEntry: the smallest entry whose key is k or after it; if k sorts before
         * this key and the left side has none, this node is the answer.
         */
        @Override public final Entry<K, V> ceilingEntry(K k) {
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                return this;
            } else {
                final PersistentTreeMap<K, V> child = childFor(cmp);
                final Entry<K, V> entry = child.ceilingEntry(k);
                return entry != null ? entry : cmp < 0 ? this : null;
            }
        }

        /**
         * Mirror of lowerEntry: the smallest entry whose key sorts strictly after k, taken from
         * the right subtree on an exact match.
         */
        @Override public final Entry<K, V> higherEntry(K k) {
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                final PersistentTreeMap<K, V> child = getRight();
                return child == null ? null : child.firstEntry();
            } else {
                final PersistentTreeMap<K, V> child = childFor(cmp);
                final Entry<K, V> entry = child.higherEntry(k);
                return entry != null ? entry : cmp < 0 ? this : null;
            }
        }

        /**
         * The leftmost entry: descends left until the left child is empty.
         */
        @Override public final Entry<K, V> firstEntry() {
            final PersistentTreeMap<K, V> child = getLeft();
            return child.isEmpty() ? this : child.firstEntry();
        }

        @Override public final Entry<K, V> lastEntry() {
            final PersistentTreeMap<K, V> child = getRight();
            return child.isEmpty() ? this : child.lastEntry();
        }

        /**
         * Builds a new map of the entries sorted before to, with to itself included when inclusive
         * is true.
         */
        @Override public final FluentNavigableMap<K, V> headMap(K to, boolean inclusive) {
            final int cmp = headMapExclusive(to);
            // A bound that sorts before this key excludes this node and the whole right subtree,
            // so only the left subtree is searched.
            if (cmp < 0) {
                return blackRoot(getLeft()).headMap(to, inclusive);
            } else {
                // The whole left subtree is kept and the qualifying part of the right subtree is
                // inserted into it one entry at a time; blackRoot is needed because a red root
                // would throw from withEntry.
                PersistentTreeMap<K, V> result = blackRoot(getLeft()).insertAll(getRight().headMap(to, inclusive));
                // This node's own entry is added when its key sorts before to, or equals to with
                // an inclusive bound.
                if (cmp > 0 || inclusive)
                    result = result.withEntry(this.key, this.value);
                return result;
            }
        }

        /**
         * Mirror of headMap: keeps the right subtree and inserts the qualifying part of the left
         * subtree and, when it qualifies, this node.
         */
        @Override public final FluentNavigableMap<K, V> tailMap(K from, boolean inclusive) {
            final int cmp = headMapExclusive(from);
            if (cmp > 0) {
                return blackRoot(getRight()).tailMap(from, inclusive);
            } else {
                PersistentTreeMap<K, V> result = blackRoot(getRight()).insertAll(getLeft().tailMap(from, inclusive));
                if (cmp < 0 || inclusive)
                    result = result.withEntry(this.key, this.value);
                return result;
            }
        }

        /**
         * Set view whose size is the node's subtree size; subclasses supply only the iterator
         * direction.
         */
        private abstract class SizedEntrySet extends AbstractSet<Entry<K, V>> {
            SizedEntrySet() {}

            @Override public int  size()     { return BranchNode.this.size(); }
            /**
             * A branch node always holds at least its own entry, so the set is never empty.
             */
            @Override public boolean isEmpty() { return false; }
        }
    }

    /**
     * Black node with at least one child; valid as a root, and where insertion repaints and
     * rotates.
     */
    private static final class BlackNode<K extends Comparable<? super K>, V> extends BranchNode<K, V> {
        private BlackNode(K key, V value, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
            super(key, value, left, right);
        }

        private BlackNode(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
            this(node.key, node.value, left, right);
        }

        @Override boolean isRed() { return false; }
        /**
         * Adds this node's own black level to the children's common height. Example: a black node
         * over two red leaves gives 0 + 1 = 1.
         */
        @Override public int blackHeight()  { return childHeight() + 1; }

        @Override
        public PersistentTreeMap<K, V> withEntry(K k, V v) {
            // with2 may return a red top after rotation; at the root it is rebuilt black over the
            // same children.
            final EntryNode<K, V> newRoot = with2(k, v);
            return newRoot.isRed() ? new BlackNode<K, V>(newRoot, newRoot.getLeft(), newRoot.getRight()) : newRoot;
        }

        @Override
        EntryNode<K, V> with2(K k, V v) {
            // Inserts below this node, then resolves a red child that itself has a red child by
            // rotating the three nodes into a red parent with two black children.
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                // Same value keeps the identical node, so callers up the path can reuse their
                // trees too.
                return valueEquals(v) ? this : new BlackNode<K, V>(this.key, v, getLeft(), getRight());
            } else {
                final PersistentTreeMap<K, V> oldChild = childFor(cmp);
                final EntryNode<K, V> newChild = oldChild.with2(k, v);
                // Identity means nothing changed below, so this whole subtree is shared unchanged.
                if (newChild == oldChild) return this;

                if (newChild.isRed()) {
                    final PersistentTreeMap<K, V> newChildLeft = newChild.getLeft();
                    final PersistentTreeMap<K, V> newChildRight = newChild.getRight();

                    final boolean leftRed = newChildLeft.isRed();
                    final boolean rightRed = newChildRight.isRed();

                    // A red new child with a red child of its own is the only case that needs
                    // rotation; a red child with black children is stored as it is.
                    if (leftRed || rightRed) {
                        assert !leftRed || !rightRed; // never both red

                        final EntryNode<K, V> xNode, yNode, zNode;
                        final PersistentTreeMap<K, V> xLeft, xRight, zLeft, zRight;
                        // x, y and z name the three nodes in key order; y becomes the red top.
                        // Example: this 10 with new right child 30 that has red left child 20
                        // gives red 20 over black 10 and black 30.
                        if (cmp >= 0) {
                            xNode = this; xLeft = getLeft();
                            if (leftRed) {
                                yNode = newChildLeft.asNode(); zNode = newChild;
                                xRight = yNode.getLeft(); zLeft = yNode.getRight(); zRight = newChildRight;
                            } else {
                                yNode = newChild; zNode = newChildRight.asNode();
                                xRight = newChildLeft; zLeft = zNode.getLeft(); zRight = zNode.getRight();
                            }
                        } else {
                            // Insertion went left, so this node is z, the largest of the three,
                            // and keeps its right subtree.
                            zNode = this; zRight = getRight();
                            if (leftRed) {
                                xNode = newChildLeft.asNode(); yNode = newChild;
                                xLeft = xNode.getLeft(); xRight = xNode.getRight(); zLeft = newChildRight;
                            } else {
                                xNode = newChild; yNode = newChildRight.asNode();
                                xLeft = newChildLeft; xRight = yNode.getLeft(); zLeft = yNode.getRight();
                            }
                        }
                        // The four subtrees stay in key order: x takes the two smallest, z the two
                        // largest.
                        final EntryNode<K, V> newX = blackNode(xNode, xLeft, xRight);
                        final EntryNode<K, V> newZ = blackNode(zNode, zLeft, zRight);
                        return new RedNode<K, V>(yNode, newX, newZ);
                    }
                }

                // No red pair to resolve: this node is rebuilt black over the new child on the
                // side that changed.
                return cmp >= 0
                        ? new BlackNode<K, V>(this, getLeft(), newChild)
                        : new BlackNode<K, V>(this, newChild, getRight());
            }

        }

        /**
         * Removal may leave a red root, which is repainted black so the map can accept further
         * root operations.
         */
        @Override public PersistentTreeMap<K, V> withoutKey(K k) {
            final PersistentTreeMap<K, V> newRoot = removeFrom(k);
            return newRoot.isRed() ? blacken(newRoot) : newRoot;
        }
    }

    /**
     * Red node with at least one child; never a root, so withEntry and withoutKey throw.
     */
    private static final class RedNode<K extends Comparable<? super K>, V> extends BranchNode<K, V> {
        private RedNode(K key, V value, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
            super(key, value, left, right);
        }

        private RedNode(EntryNode<K, V> node, PersistentTreeMap<K, V> left, PersistentTreeMap<K, V> right) {
            this(node.key, node.value, left, right);
        }

        @Override boolean isRed()  { return true; }

        /**
         * A red node with a red child breaks the red-black rule and throws; otherwise it adds no
         * black level of its own.
         */
        @Override public int blackHeight() {
            if (!getLeft().isRed() && !getRight().isRed()) {
                return childHeight();
            } else {
                throw new MinetraException(2, "Red node with red child");
            }
        }

        @Override public PersistentTreeMap<K, V> withEntry(K k, V v) { throw rootError(); }

        @Override
        EntryNode<K, V> with2(K k, V v) {
            // Inserts without rebalancing, so the result may be a red node over a red child; the
            // black parent's with2 resolves it.
            final int cmp = headMapExclusive(k);
            if (cmp == 0) {
                return valueEquals(v) ? this : new RedNode<K, V>(this.key, v, getLeft(), getRight());
            } else {
                final PersistentTreeMap<K, V> oldChild = childFor(cmp);
                final EntryNode<K, V> newChild = oldChild.with2(k, v);
                if (newChild == oldChild) return this;
                // The rebuilt node stays red; only the changed side gets the new child, and the
                // other is shared.
                return cmp >= 0
                        ? new RedNode<K, V>(this, getLeft(), newChild)
                        : new RedNode<K, V>(this, newChild, getRight());
            }
        }

        /**
         * withoutKey is only valid on a root, and a root is black, so a red receiver is reported
         * as an error.
         */
        @Override public PersistentTreeMap<K, V> withoutKey(K k) { throw rootError(); }
    }
}
