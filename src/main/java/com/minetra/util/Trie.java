/*
 * Trie whose nodes each hold one value of a stored sequence. Children are kept in an array sorted
 * by the comparator or natural order, with parent and next-sibling links for navigation. insert
 * and find both go through locate, which binary-searches each level for the next value. At the
 * first value not found, insert attaches a new chain through attachSuffix, while find returns
 * null. Every node has its own read-write lock, taken per node as it is read or changed; a user
 * object may be attached to any node.
 */
package com.minetra.util;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class Trie<T, U>
{
    /**
     * Element this node stands for; null on a root.
     */
    private final T value;

    private U userObject;

    private Trie<T, U> parent;

    /**
     * Next child of the same parent in sorted order; attachSuffix and remove keep it in step with
     * the children array.
     */
    private Trie<T, U> nextSibling;

    /**
     * Sorted children in slots 0 to childCount-1 with later slots null. The array is null exactly
     * when childCount is 0; its capacity starts at one and doubles.
     */
    private Trie<T, U>[] children;

    private int childCount;

    /**
     * Marks the end of an inserted sequence; other nodes exist only as prefixes of longer ones.
     */
    private boolean endOfWord;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public Trie()
    {
        this(null);
    }

    /**
     * Creates a root holding the single sequence values, when given.
     */
    public Trie(Iterable<T> values, Comparator<T> comparator)
    {
        this();

        if (values != null)
            insert(values, comparator);
    }

    private Trie(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public U getUserObject()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            return userObject;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setUserObject(U obj)
    {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try
        {
            userObject = obj;
        }
        finally
        {
            lock.unlock();
        }
    }   

    public Trie<T, U> getFirstChild()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            return (children == null) ? null : children[0];
        }
        finally
        {
            lock.unlock();
        }
    }

    public Trie<T, U> getNextSibling()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            return nextSibling;
        }
        finally
        {
            lock.unlock();
        }
    }

    public Trie<T, U> getParent()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            return parent;
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean isEndOfWord()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            return endOfWord;
        }
        finally
        {
            lock.unlock();
        }
    }

    public Trie<T, U> insert(Iterable<T> values)
    {
        return insert(values, null);
    }

    public Trie<T, U> insert(Iterable<T> values, Comparator<T> comparator)
    {
        // Returns the node for the last value; an empty sequence marks this node itself as an end
        // of word. Children stay ordered by the comparator they were inserted with, so later calls
        // must use the same ordering or the binary search may miss entries.
        return locate(this, values.iterator(), comparator, true);
    }

    public boolean contains(Iterable<T> values)
    {
        return contains(values, null);
    }

    public boolean contains(Iterable<T> values, Comparator<T> comparator)
    {
        // True for any node on a stored path, including prefixes never inserted on their own,
        // since find does not check endOfWord.
        return find(values, comparator) != null;
    }

    public Trie<T, U> find(Iterable<T> values)
    {
        return find(values, null);
    }

    public Trie<T, U> find(Iterable<T> values, Comparator<T> comparator)
    {
        return locate(this, values.iterator(), comparator, false);
    }

    public boolean isEmpty()
    {
        Lock lock = this.lock.readLock();

        lock.lock();
        try
        {
            // Only children count; an end-of-word mark on this node does not.
            return childCount == 0;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void clear()
    {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try
        {
            // Resets this node only; its value, parent and sibling links stay.
            children = null;
            childCount = 0;
            endOfWord = false;
            userObject = null;
        }
        finally
        {
            lock.unlock();
        }
    }

    @SuppressWarnings("null")
    public void remove(Trie<T, U> child)
    {
        // The sibling chain is walked with read locks only; the array index and previous sibling
        // are found again under the parent's write lock.
        for (Trie<T, U> n = getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n == child)
            {
                // Locks are taken parent first, then the preceding sibling, then the removed node;
                // attachSuffix likewise locks a sibling only while holding the parent.
                Lock thisLock = this.lock.writeLock();
                thisLock.lock();
                try
                {
                    int i = 0;
                    while (i < childCount && children[i] != child)
                        i++;
                    // If another thread detached the child after the chain walk found it, nothing
                    // is changed.
                    if (i == childCount)
                        return;
                    Trie<T, U> prev = (i == 0) ? null : children[i - 1];
                    Lock nPrevLock = (prev == null) ? null : prev.lock.writeLock();
                    if (nPrevLock != null)
                        nPrevLock.lock();
                    try
                    {
                        Lock nLock = n.lock.writeLock();
                        nLock.lock();
                        try
                        {
                            if (prev != null)
                                prev.nextSibling = n.nextSibling;
                            n.parent = null;
                            childCount--;
                            if (childCount == 0)
                            {
                                children = null;
                            }
                            else
                            {
                                // Closes the gap; for example, removing index 1 of [a, b, c] moves
                                // c to slot 1, clears slot 2 and leaves childCount 2.
                                System.arraycopy(children, i + 1, children, i, childCount - i);
                                children[childCount] = null;
                            }
                        }
                        finally
                        {
                            nLock.unlock();
                        }
                    }
                    finally
                    {
                        if (nPrevLock != null)
                            nPrevLock.unlock();
                    }
                }
                finally
                {
                    thisLock.unlock();
                }
                return;
            }
        }
    }

    @Override
    public String toString()
    {
        return describe(this);
    }

    /**
     * Pre-order walk with an explicit stack, locking one node at a time; children are pushed last
     * to first so they pop in sorted order. Each node becomes one line, indented two spaces per
     * level, as [value] with * for an end of word. For example, a root with a marked child a gives
     * "[null]" and then "  [a]*".
     */
    private static <T, U> String describe(Trie<T, U> trie)
    {
        StringBuilder sb = new StringBuilder();
        LinkedList<Pair<Trie<T, U>, Integer>> stack = Lists.newLinkedList();
        stack.push(new Pair<Trie<T, U>, Integer>(trie, 0));
        while (!stack.isEmpty())
        {
            Pair<Trie<T, U>, Integer> pair = stack.pop();
            Trie<T, U> trieDepth = pair.first;
            int depth = pair.second;
            Trie<T, U> child = trieDepth;
            Lock lock = child.lock.readLock();
            lock.lock();
            try
            {
                for (int i = 0; i < depth; i++)
                    sb.append("  ");
                sb.append('[').append(child.value).append(']');
                if (child.endOfWord)
                    sb.append('*');
                for (int i = child.childCount - 1; i >= 0; i--)
                {
                    stack.push(new Pair<Trie<T, U>, Integer>(child.children[i], depth + 1));
                }
                // The newline goes only between lines, so there is no trailing newline.
                if (!stack.isEmpty())
                    sb.append('\n');
            }
            finally
            {
                lock.unlock();
            }
        }
        return sb.toString();
    }

    /**
     * Walks down from trie one value at a time. When inserting it takes write locks and builds
     * what is missing; otherwise it takes read locks and returns null at the first missing value.
     */
    private static <T, U> Trie<T, U> locate(Trie<T, U> trie, Iterator<T> i, Comparator<T> comparator, boolean insert)
    {
        assert trie != null;

        Trie<T, U> node = trie;
        nextValue: while (i.hasNext())
        {
            T val = i.next();

            @SuppressWarnings("null")
            Lock lock = (insert) ? node.lock.writeLock() : node.lock.readLock();

            lock.lock();
            try
            {
                // On a miss, low is the sorted insertion index. For example, searching [a, c] for
                // b: mid 0 gives a and low becomes 1; mid 1 gives c, high becomes 0, and the loop
                // ends with low 1.
                int low = 0;
                if (node.childCount > 0)
                {
                    int high = node.childCount - 1;
                    do
                    {
                        // The unsigned shift keeps the midpoint correct even if high + low
                        // overflows int.
                        int mid = (high + low) >>> 1;
                        Trie<T, U> child = node.children[mid];
                        // Without a comparator the value must implement Comparable, otherwise the
                        // cast throws ClassCastException.
                        int cmp = (comparator == null) ? ((Comparable<T>)val).compareTo(child.value) : comparator
                                .compare(val, child.value);
                        if (cmp == 0)
                        {
                            node = child;
                            // Leaving through continue runs the finally block, so this node's lock
                            // is released before the child's is taken.
                            continue nextValue;
                        }
                        if (cmp < 0)
                            high = mid - 1;
                        else
                            low = mid + 1;
                    }
                    while (low <= high);
                }
                if (!insert)
                    return null;
                // The write lock is still held here, as attachSuffix asserts.
                return attachSuffix(node, val, i, low);
            }
            finally
            {
                lock.unlock();
            }
        }
        // The whole sequence already existed, so only the end mark on its last node is set.
        if (insert)
        {
            Lock nodeLock = node.lock.writeLock();
            nodeLock.lock();
            try
            {
                node.endOfWord = true;
            }
            finally
            {
                nodeLock.unlock();
            }
        }
        return node;
    }

    /**
     * Builds a chain with one node per remaining value, marking only the last as an end, and links
     * its head into node's children at index i. Returns the chain's last node, the one for the
     * final value.
     */
    private static <T, U> Trie<T, U> attachSuffix(Trie<T, U> node, T val, Iterator<T> suffix, int i)
    {
        assert node.lock.isWriteLockedByCurrentThread();
        assert i >= 0 && i <= node.childCount;

        Trie<T, U> child = new Trie<T, U>(val);
        Trie<T, U> last = child;
        // Links inside the new chain take no locks because no other thread can reach these nodes
        // yet.
        while (suffix.hasNext())
        {
            Trie<T, U> next = new Trie<T, U>(suffix.next());
            last.children = new Trie[] { next };
            last.childCount = 1;
            next.parent = last;
            last = next;
        }
        last.endOfWord = true;
        child.parent = node;
        if (node.children == null)
        {
            node.children = new Trie[] { child };
            node.childCount = 1;
        }
        else
        {
            // With room left, the children from i shift one slot right, and the displaced node
            // becomes the new child's next sibling.
            if (node.childCount < node.children.length)
            {
                System.arraycopy(node.children, i, node.children, i + 1, node.childCount - i);
                child.nextSibling = node.children[i];
            }
            else
            {
                // When the array is full, capacity doubles and the copy leaves a gap at i; for
                // example, a full [a, c] with b at 1 gives [a, b, c, null].
                Trie<T, U>[] newChildren = new Trie[node.children.length * 2];
                System.arraycopy(node.children, 0, newChildren, 0, i);
                if (i < node.childCount)
                {
                    System.arraycopy(node.children, i, newChildren, i + 1, node.childCount - i);
                    child.nextSibling = node.children[i];
                }
                node.children = newChildren;
            }
            node.children[i] = child;
            node.childCount++;
        }
        // The previous sibling now points to the new child instead of the node it displaced; a
        // first child needs no link because getFirstChild reads the array.
        if (i > 0)
        {
            Trie<T, U> prev = node.children[i - 1];
            Lock prevLock = prev.lock.writeLock();
            prevLock.lock();
            try
            {
                prev.nextSibling = child;
            }
            finally
            {
                prevLock.unlock();
            }
        }
        return last;
    }
}
