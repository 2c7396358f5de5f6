package com.minetra.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Immutable Trie.
 * <p>
 * All update methods are non-destructive. They return a new tree. The old tree remains valid.
 * This trie contains values and users objects: each terminal node contains a user object.
 * </p>
 * <p>
 * All update methods return the root node associated with the updated tree.
 * </p>
 */
@SuppressWarnings({"unchecked"}) // A lot of unavoidable casting
@ThreadSafe
public class ImmutableTrie<T, O> {
    // LOOKUP walks without recording anything; INSERT and REMOVE record the child index taken at
    // each step so the walked nodes can be copied.
    private enum Op { LOOKUP, INSERT, REMOVE }

    private final T value;
    private final O userObject;
    // Either null or non-empty, sorted ascending by value, because walkPath binary-searches it.
    // One trie must always be updated and searched with the same ordering, or lookups miss and
    // inserts land out of order. Arrays are shared between tries and are written only while a new
    // node is being built, before it is returned.
    private final ImmutableTrie<T, O>[] children;
    // True where an inserted path ends; such a node holds that path's user object, which may be
    // null.
    private final boolean pathEnd;

    /**
     * Constructs immutable trie.
     *
     * @param value of node.
     */
    public ImmutableTrie(T value) {
        // The root value is never compared against a path: paths start at the root's children.
        this(value, null);
    }

    /**
     * Constructs immutable trie.
     *
     * @param value of node.
     * @param userObject of node.
     */
    public ImmutableTrie(T value, O userObject) {
        this(value, userObject, null, false);
    }

    private ImmutableTrie(T value, O userObject, ImmutableTrie<T, O>[] children, boolean pathEnd) {
        this.value = value;
        this.userObject = userObject;
        this.children = children;
        this.pathEnd = pathEnd;
    }

    public T getValue() {
        return value;
    }

    public O getUserObject() {
        return userObject;
    }

    // Both a null children array and a bad index surface as IndexOutOfBoundsException. Valid
    // indexes run from 0 to getChildCount() - 1, in ascending value order.
    public ImmutableTrie<T, O> getChild(int index) {
        try {
            return children[index];
        } catch (Exception e) {
            throw new IndexOutOfBoundsException(); // Fast check
        }
    }

    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    /**
     * @return true if path ends here. For every path end in this trie there is a user object.
     */
    public boolean isPathEnd() {
        return pathEnd;
    }

    /**
     * The path denoted by the values is inserted into the trie.
     * <p>
     * If inserted path ends at a conflicting node (the old value is not path end and the new value is)
     * then the old value node is updated with a path end node.
     * </p>
     * <p>
     * If inserted path ends at the same place as earlier then tree is not updated.
     * </p>
     *
     * @param values to be inserted.
     * @return new trie, old trie if no changes have been made.
     */
    public ImmutableTrie<T, O> insertPath(Iterable<T> values) {
        return insertPathWithComparator(null, values);
    }

    /**
     * The path denoted by the values is inserted in the trie with the userObject. If the path exists
     * (exists same path with the same userObject) the same trie instance is returned.
     *
     * @param values to be inserted.
     * @param userObj user object to store.
     * @return new trie.
     */
    public ImmutableTrie<T, O> insertPathWithUserObject(Iterable<T> values, O userObj) {
        return insertPathWithComparatorAndUserObject(null, values, userObj);
    }

    /**
     * The path denoted by the values is inserted into the trie. This method uses a comparator
     * for inserting.
     * <p>
     * If inserted path ends at a conflicting node (the old value is not path end and the new value is)
     * then the old value node is updated with a path end node.
     * </p>
     * <p>
     * If inserted path ends at the same place as earlier then tree is not updated.
     * </p>
     *
     * @param cmp user comparator. If null then natural comparing is used (and values must be Comparable).
     * @param values to be inserted.
     * @return new trie, old trie if no changes have been made.
     * @throws ClassCastException if comparator is null and values not Comparable.
     */
    public ImmutableTrie<T, O> insertPathWithComparator(Comparator<? super T> cmp, Iterable<T> values) {
        // The iterator is consumed once. With cmp null every value must implement Comparable.
        return walkPath(this, values.iterator(), cmp, Op.INSERT, null);
    }

    /**
     * The path denoted by the values is inserted into the trie with the user object at the last node.
     * This method uses a comparator for inserting.
     *
     * @param cmp user comparator. If null then natural comparing is used (and values must be Comparable).
     * @param values to be inserted.
     * @return new trie or same trie if the new path does not update the old one.
     * @throws ClassCastException if comparator is null and values not Comparable.
     */
    public ImmutableTrie<T, O> insertPathWithComparatorAndUserObject(Comparator<? super T> cmp, Iterable<T> values, O userObj) {
        return walkPath(this, values.iterator(), cmp, Op.INSERT, userObj);
    }

    /**
     * Removes the path denoted by the values from the tree.
     *
     * @param values to be removed.
     * @return new trie, old trie if no changes have been made.
     */
    public ImmutableTrie<T, O> removePath(Iterable<T> values) {
        return removePathWithComparator(null, values);
    }

    /**
     * Removes the path denoted by the values from the tree. This method uses a comparator for lookup.
     *
     * @param cmp user comparator. If null then natural comparing is used (and values must be Comparable).
     * @param values to be removed.
     * @return new trie, old trie if no changes have been made.
     * @throws ClassCastException if comparator is null and values not Comparable.
     */
    public ImmutableTrie<T, O> removePathWithComparator(Comparator<? super T> cmp, Iterable<T> values) {
        return walkPath(this, values.iterator(), cmp, Op.REMOVE, null);
    }

    /**
     * @param values path to be checked.
     * @return true if path was found in the tree.
     * @see #findNode(Iterable)
     */
    public boolean containsPath(Iterable<T> values) {
        return containsPathWithComparator(null, values);
    }

    /**
     * @param cmp user comparator. If null then natural comparing is used (and values must be Comparable).
     * @param values path to be checked.
     * @return true if path was found in the tree.
     * @see #findNodeWithComparator(Comparator, Iterable)
     * @throws ClassCastException if comparator is null and values not Comparable.
     */
    public boolean containsPathWithComparator(Comparator<? super T> cmp, Iterable<T> values) {
        return findNodeWithComparator(cmp, values) != null;
    }

    /**
     * @param values path to be checked.
     * @return node of the trie or null if trie does not contain the path.
     */
    public ImmutableTrie<T, O> findNode(Iterable<T> values) {
        return findNodeWithComparator(null, values);
    }

    /**
     * @param cmp user comparator. If null then natural comparing is used (and values must be Comparable).
     * @param values path to be checked.
     * @return node of the trie or null if trie does not contain the path.
     * @throws ClassCastException if comparator is null and values not Comparable.
     */
    public ImmutableTrie<T, O> findNodeWithComparator(Comparator<? super T> cmp, Iterable<T> values) {
        return walkPath(this, values.iterator(), cmp, Op.LOOKUP, null);
    }

    /**
     * Tests if this node is a leaf.
     *
     * @param checkPathEnd if true marked paths are not leafs.
     * @return true if this is a leaf node.
     */
    public boolean isLeaf(boolean checkPathEnd) {
        // With checkPathEnd false any childless node is a leaf; with true a childless path end is
        // not.
        return children == null && !(checkPathEnd && pathEnd);
    }

    // Private

    /**
     * The path denoted by the values is searched, inserted or removed from the trie.
     * <p>
     * If inserted path ends at the same place as earlier then tree is not updated.
     * </p>
     *
     * @param trie root of trie to be updated.
     * @param it iterator (of path).
     * @param cmp user comparator. Can be null.
     * @param op operation: lookup, insert or remove.
     * @param userObject new user object to store.
     * @return root of update trie or null if not found.
     */
    private static <T, O> ImmutableTrie<T, O> walkPath(ImmutableTrie<T, O> trie,
                                                       Iterator<T> it,
                                                       Comparator<? super T> cmp,
                                                       Op op,
                                                       O userObject) {
        // Each value is searched among the current node's children by binary search. On a miss,
        // low is where it would be inserted to keep the order. An empty path stops at the root:
        // INSERT marks it as a path end, REMOVE clears the trie, LOOKUP returns the root.
        assert trie != null;
        ImmutableTrie<T, O> node = trie;
        final List<Integer> updatePath = op == Op.LOOKUP ? null : new ArrayList<Integer>();
        pathLoop:
        while (it.hasNext()) {
            final T val = it.next();
            int low = 0;
            if (node.children != null) {
                int high = node.children.length - 1;
                do {
                    // The unsigned shift halves the sum correctly even if the addition overflows
                    // int.
                    int mid = (high + low) >>> 1;
                    final ImmutableTrie<T, O> child = node.children[mid];
                    // With cmp null, val is cast to Comparable, which throws ClassCastException
                    // for other types.
                    final int cmpResult = cmp == null ? ((Comparable<T>) val).compareTo(child.value) : cmp.compare(val, child.value);
                    if (cmpResult == 0) {
                        if (updatePath != null) updatePath.add(mid);
                        node = child;
                        continue pathLoop;
                    }
                    if (cmpResult < 0) high = mid - 1;
                    else low = mid + 1;
                } while (low <= high);
            }
            // low is the insertion point, e.g. children [b, d] and value c end with low 1. The
            // iterator, already past val, supplies the rest of the new branch.
            if (op == Op.INSERT) { // Start inserting to last node.
                updatePath.add(low);
                return copyWithPath(trie, updatePath, val, it, userObject);
            } else if (op == Op.REMOVE) { // Path removed is not found so no updating happens.
                return trie;
            } else {
                return null;
            }
        }
        // The user object is compared by reference, so an equal but distinct object still copies
        // the path. A prefix of a longer path only gets its end node marked; its children are
        // kept.
        if (op == Op.INSERT) { // Path exists, but update last object if needed.
            // If path exists and update object is the same then no real update happens.
            // Otherwise path is copied and end marked that has the new user object.
            return node.pathEnd && node.userObject == userObject ? trie :
                    copyWithPath(trie, updatePath, null, null, userObject);
        } else if (op == Op.REMOVE) { // Path found and ended, and is to be removed.
            // Drops the node for the last value together with its whole subtree, so longer paths
            // through it go too.
            return copyWithoutPath(trie, updatePath);
        } else {
            return node;
        }
    }

    /**
     * Walked path is copied to a new trie and the value is appended at the end if needed.
     *
     * @param trie root of trie to be updated.
     * @param path walked path.
     * @param head value to be appended to tail.
     * @param tail rest of the values to be appended after head.
     * @param userObject user object to place to the end.
     * @return root of update trie.
     */
    private static <T, O> ImmutableTrie<T, O> copyWithPath(ImmutableTrie<T, O> trie,
                                                           List<Integer> path,
                                                           T head,
                                                           Iterator<T> tail,
                                                           O userObject) {
        // Only nodes on the walked path are copied; every other subtree is shared with the old
        // trie by reference. With head null the path already exists, and its last node is copied
        // with pathEnd set and the new user object. With head set, the last path entry is an
        // insertion point, and a new chain head, tail... is hung there, ending in a childless path
        // end holding userObject.
        assert trie != null;
        assert path != null;
        ImmutableTrie<T, O> newTrie = null;
        ImmutableTrie<T, O> last = null;
        int lastPos = 0;
        ImmutableTrie<T, O> n = trie;
        Iterator<Integer> pathIt = path.iterator();
        boolean more = pathIt.hasNext();
        T value;
        O uo;
        boolean pathEnd;
        int pos;
        boolean copy;
        do {
            value = n.value;
            // more still says whether this node has a child on the path. If not, this is the
            // path's last node, and it takes the new user object and the path end mark.
            uo = more ? n.userObject : userObject;
            pathEnd = n.pathEnd || !more;
            pos = more ? pathIt.next() : -1;
            more = pathIt.hasNext();
            // With a head to insert, the receiving node is not copied here. The loop stops with n
            // at that node and pos at the insertion point.
            copy = head == null || more;
            if (copy) {
                ImmutableTrie<T, O> newNode;
                if (n.children == null) {
                    newNode = new ImmutableTrie<T, O>(value, uo, null, pathEnd);
                } else {
                    final ImmutableTrie<T, O>[] newChildren = new ImmutableTrie[n.children.length];
                    System.arraycopy(n.children, 0, newChildren, 0, n.children.length);
                    newNode = new ImmutableTrie<T, O>(value, uo, newChildren, pathEnd);
                }
                // Writing into last.children is allowed because last is a copy built in this call.
                if (last != null) last.children[lastPos] = newNode;
                else newTrie = newNode;
                last = newNode;
                lastPos = pos;
                if (pos == -1) break;
                assert n.children != null && pos < n.children.length;
                n = n.children[pos];
            }
        } while (copy);
        if (head != null) {
            assert n.children == null && pos == 0 || n.children != null && pos <= n.children.length;
            final ImmutableTrie<T, O> valOwner;
            if (n.children == null) {
                // The children array grows by one with a gap at pos. Example: length 2 and pos 1
                // keep child 0 at 0, move child 1 to 2, and leave slot 1 for head.
                valOwner = new ImmutableTrie<T, O>(value, uo, new ImmutableTrie[1], pathEnd);
            } else {
                valOwner = new ImmutableTrie<T, O>(value, uo, new ImmutableTrie[n.children.length + 1], pathEnd);
                System.arraycopy(n.children, 0, valOwner.children, 0, pos);
                System.arraycopy(n.children, pos, valOwner.children, pos + 1, n.children.length - pos);
            }
            if (last != null) last.children[lastPos] = valOwner;
            else newTrie = valOwner;
            last = valOwner;
            lastPos = pos;
            boolean tailMore = tail != null && tail.hasNext();
            // Only the branch's last value is a path end and holds userObject. Inner branch nodes
            // get a single child slot and no user object.
            n = new ImmutableTrie<T, O>(head, tailMore ? null : userObject, tailMore ? new ImmutableTrie[1] : null, !tailMore);
            last.children[lastPos] = n;
            last = n;
            while (tailMore) {
                value = tail.next();
                tailMore = tail.hasNext();
                n = new ImmutableTrie<T, O>(value, tailMore ? null : userObject, tailMore ? new ImmutableTrie[1] : null, !tailMore);
                last.children[0] = n;
                last = n;
            }
        }
        return newTrie;
    }

    /**
     * Walked path is copied and the last value is removed from its parent.
     *
     * @param trie root of trie to be updated.
     * @param path walked path.
     * @return root of update trie.
     */
    private static <T, O> ImmutableTrie<T, O> copyWithoutPath(ImmutableTrie<T, O> trie,
                                                              List<Integer> path) {
        assert trie != null;
        assert path != null;
        Iterator<Integer> pathIt = path.iterator();
        boolean more = pathIt.hasNext();
        if (!more) {
            // Removing the empty path empties the trie: only the root value survives.
            return new ImmutableTrie<T, O>(trie.value, null, null, false);
        }
        ImmutableTrie<T, O> newTrie = trie;
        ImmutableTrie<T, O> last = null;
        int lastPos = 0;
        ImmutableTrie<T, O> n = trie;
        while (more) {
            final int pos = pathIt.next();
            assert n.children != null && pos < n.children.length;
            more = pathIt.hasNext();
            ImmutableTrie<T, O>[] newChildren;
            if (more) {
                newChildren = new ImmutableTrie[n.children.length];
                System.arraycopy(n.children, 0, newChildren, 0, n.children.length);
            } else {
                assert n.children.length > 0;
                // Removing the only child leaves children null, never an empty array, so
                // getChildCount and isLeaf stay consistent.
                if (n.children.length == 1) {
                    newChildren = null;
                } else {
                    newChildren = new ImmutableTrie[n.children.length - 1];
                    System.arraycopy(n.children, 0, newChildren, 0, pos);
                    // Shifts the children after pos down by one; there is nothing to shift when
                    // pos was the last index. Example: length 3 and pos 1 keep child 0 and move
                    // child 2 to index 1.
                    if (pos < newChildren.length) System.arraycopy(n.children, pos + 1, newChildren, pos, newChildren.length - pos);
                }
            }
            final ImmutableTrie<T, O> newNode = new ImmutableTrie<T, O>(n.value, n.userObject, newChildren, n.pathEnd);
            if (last != null) last.children[lastPos] = newNode;
            else newTrie = newNode;
            last = newNode;
            lastPos = pos;
            assert n.children != null && pos < n.children.length;
            // After the last step n is the removed node and the loop ends.
            n = n.children[pos];
        }
        return newTrie;
    }

    /**
     * String dump of trie.
     *
     * @return trie in one string.
     */
    @Override
    public String toString() {
        // Iterative pre-order dump. Children are pushed in reverse so they pop in ascending order.
        // Each level is indented two spaces, '*' follows a path end, and a newline goes only
        // between nodes.
        final StringBuilder sb = new StringBuilder();
        final LinkedList<Pair<ImmutableTrie<T, O>, Integer>> stack = new LinkedList<Pair<ImmutableTrie<T, O>, Integer>>();
        stack.push(new Pair<ImmutableTrie<T, O>, Integer>(this, 0));
        while (!stack.isEmpty()) {
            final Pair<ImmutableTrie<T, O>, Integer> pair = stack.pop();
            final ImmutableTrie<T, O> node = pair.first;
            final int depth = pair.second;
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append('[').append(node.value).append(']');
            if (node.pathEnd) sb.append('*');
            if (node.children != null) {
                for (int i = node.children.length - 1; i >= 0; i--) stack.push(new Pair<ImmutableTrie<T, O>, Integer>(node.children[i], depth + 1));
            }
            if (!stack.isEmpty()) sb.append('\n');
        }
        return sb.toString();
    }

}
