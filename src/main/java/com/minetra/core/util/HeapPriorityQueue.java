package com.minetra.core.util;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * <p>Skeleton implementation of {@link java.util.Queue Queue} backed by a
 * <em>min</em> heap.  Elements are ordered by specified
 * strict partial ordering, with the result that the minimum
 * element is the <em>first</em> element.  Subclasses specify the
 * details of the strict partial ordering by implementing the method
 * {@link #lessThan lessThan}.
 *
 */
public abstract class HeapPriorityQueue<E>
        extends AbstractQueue<E>
{
    /**
     * Binary tree stored in an array: the children of slot i are 2i+1 and 2i+2, and the parent is
     * (i-1)/2. Slots from size upward are unused.
     */
    private E[] heap;
    private int size;

    /**
     * Construct an empty queue with the default initial heap capacity.
     */
    public HeapPriorityQueue() {
        // Default initial heap capacity:
        heap = (E[]) new Object[4];
    }

    /**
     * Construct a heap out of the passed existing heap.
     * The construction follows from the bottom to top of the heap tree.
     * Complexity of the construction is linear O(n)
     *
     * @param  collection heap to be used for building a priority queue
     */
    public HeapPriorityQueue(Collection<? extends E> collection) {
        // The array from toArray becomes the heap storage and is full, so the first offer grows
        // it.
        heap = (E[]) collection.toArray();
        size = heap.length;
        // Heapify bottom-up, starting at the last slot that has a child: with size 7 that is slot
        // 2.
        for (int i = size / 2 - 1; i >= 0; --i) {
            siftDown(i,heap[i]);
        }
    }

    /**
     * Construct an empty queue, specifying the initial heap capacity.
     */
    public HeapPriorityQueue(int initialCapacity) {
        // A capacity of 0 works because grow raises it to 8; a negative one throws from the array
        // allocation.
        heap = (E[]) new Object[initialCapacity];
    }

    /**
     * Determine the ordering of the elements.  Subclasses implement
     * this method to specify the ordering, for example, to create a
     * min-heap.  If <code>lessThan(a,b)</code> and
     * <code>lessThan(b,c)</code>, then it must be the case that
     * <code>lessThan(a,c)</code>.
     * @return <code>true</code> if <code>a</code> is
     * less than <code>b</code>, <code>false</code> if
     * <code>b</code> is less than <code>a</code>.  If
     * neither is less than the other, then either may be returned
     * since they are equal.
     */
    public abstract boolean lessThan(E a,E b);

    /**
     * The number of elements in the queue.
     * O(1).
     */
    public int size() {
        return size;
    }

    @Override
    public E peek() {
        return size == 0 ? null : heap[0];
    }

    @Override
    public E poll() {
        if (size == 0) {
            return null;
        }
        else {
            E result = heap[0];

            // The last element fills the root's place and sinks; its old slot is nulled so the
            // queue no longer references it.
            E last = heap[--size];
            heap[size] = null;
            replaceTop(last);
            return result;
        }
    }

    @Override
    public boolean offer(E e) {
        grow();
        // Sift up: parents not less than e move down into the hole. From slot 5 the parent is 2,
        // then 0.
        int i = size++;
        while (i > 0) {
            int parent = (i - 1) / 2;
            E parentElement = heap[parent];
            if (lessThan(parentElement,e)) {
                break;
            }
            heap[i] = parentElement;
            i = parent;
        }
        heap[i] = e;
        return true;
    }

    private void grow() {
        if (heap.length == size) {
            // Doubles the capacity, with at least 8 slots: 4 becomes 8, 8 becomes 16.
            int newLength = Math.max(size * 2,8);
            heap = Arrays.copyOf(heap,newLength);
        }
    }

    /**
     * Exposing read-only list as an iterator
     *
     * @return - and iterator to work with or not with heap elements
     */
    @Override
    public Iterator<E> iterator() {
        // Read-only, in array order rather than priority order; subList hides the unused tail
        // slots.
        return Collections.unmodifiableList(Arrays.asList(heap).subList(0,size)).iterator();
    }

    /**
     * Clean all the references from heap elements, so GC can finally
     * do some job here.
     */
    @Override
    public void clear() {
        Arrays.fill(heap,0,size,null);
        size = 0;
    }

    /**
     * Notifies the queue a least element has been changed.
     * Can be used for a fast forward updated element,
     * so we can update heap from the top.
     */
    public void fixTop() {
        // Any change to the top works: a top that became smaller stays in place, a larger one
        // sinks.
        replaceTop(heap[0]);
    }

    /**
     * The method replaces top element with newer one and restores the heap order.
     * This method is used in this class heap sifting is the part of poll() function.
     *
     * @param element - new top element to replace
     */
    private void replaceTop(E element) {
        siftDown(0,element);
    }

    /**
     * Puts the new element into the slot at the given index and moves it down
     * the heap tree, swapping with the lesser child, until the heap order holds.
     * Used for building the heap from a collection as well as for replacing the top.
     *
     * @param i          - index of the slot to start sifting from
     * @param newElement - new element object to be inserted into heap
     */
    private void siftDown(int i,E newElement) {
        while (true) {
            // i_left is the first child 2i+1 and i_right the second child 2i+2.
            int i_left = i * 2 + 1;
            if (i_left >= size) {
                // No child below this slot, done
                break;
            }

            int i_right = i_left + 1;
            int switcher = i_left;
            // On a tie the second child is chosen.
            if ((i_right < size) && !lessThan(heap[i_left],heap[i_right])) {
                switcher = i_right;
            }

            // If the new element is less than the lesser child, it is in the correct location, done
            E upCandidate = heap[switcher];
            // Stops only when strictly less, so an element equal to the child keeps sinking.
            if (lessThan(newElement,upCandidate)) {
                break;
            }

            heap[i] = upCandidate;
            i = switcher;
        }
        // Put E in the empty slot where we are.
        heap[i] = newElement;
    }
}
