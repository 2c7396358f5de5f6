package com.minetra.core.util;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A `PriorityQueue' holds elements on an unbounded queue in priority order.
 * 
 * @param E
 *            the type of the elements in this queue.
 */
public abstract class PriorityQueue<E> extends AbstractQueue<E> {
        /**
         * Array heap: the children of slot i are at 2i+1 and 2i+2, and no child is lessThan its
         * parent. Only the first size slots are live.
         */
        private E[] queue;
        private int size;

        /**
         * Creates a `PriorityQueue' with a default capacity of 4.
         */
        @SuppressWarnings("unchecked")
        public PriorityQueue() {
                queue = (E[]) new Object[4];
        }

        /**
         * Creates a `PriorityQueue' with the specified capacity.
         * 
         * @param capacity
         *            the capacity of the heap
         */
        @SuppressWarnings("unchecked")
        public PriorityQueue(int capacity) {
                // A capacity of zero is allowed; the first offer grows the array to 8.
                queue = (E[]) new Object[capacity];
        }

        @SuppressWarnings("unchecked")
        public PriorityQueue(Collection<? extends E> c) {
                queue = (E[]) c.toArray();
                size = queue.length;
                // Bottom-up heapify sifts down each parent, starting at the last one, size/2-1.
                // For example, with 7 elements it visits indices 2, 1 and 0.
                for (int i = size / 2 - 1; i >= 0; i--) {
                        downHeap(i, queue[i]);
                }
        }

        /**
         * Get the priority of an element. This is where you must define the
         * ordering of the queue. The element of lesser priority should return
         * `true' if "a" is lesser than "b" otherwise `false'.
         * 
         * @param a
         *            a reference to the first element.
         * @param b
         *            a reference to the second element.
         */
        public abstract boolean lessThan(E a, E b);

        /**
         * Returns the number of elements in the queue.
         * 
         * @return the current number of elements.
         */
        public int size() {
                return size;
        }

        /**
         * Returns, but does not remove, the head of the queue.
         * 
         * @return the top of this heap, or <tt>null</tt> if this queue is empty.
         */
        public E peek() {
                return (size == 0) ? null : queue[0];
        }

        /**
         * Removes and returns the head of the queue.
         * 
         * @return the head of this queue, or <tt>null</tt> if this queue is
         *         empty.
         */
        public E poll() {
                if (size == 0) {
                        return null;
                }
                E result = queue[0];
                // The last element moves to the root and sifts down. Decrementing first makes size
                // the index of that last slot.
                E e = queue[--size];
                queue[size] = null; // drop the reference to the last slot
                downHeap(e);
                return result;
        }

        /**
         * Adds an element to the queue.
         * 
         * @return always <code>true</code>.
         */
        public boolean offer(E e) {
                // Grow before size++ so the new child index is inside the array.
                ensureCapacity();
                int child = size++;
                // Sift up: every parent that is not lessThan e moves down one level. Equal
                // priorities also move, so the new element ends above them. For example, slot 5
                // has parent 2.
                for (int parent; child > 0; child = parent) {
                        parent = (child - 1) / 2;
                        E parentElement = queue[parent];
                        if (lessThan(parentElement, e)) {
                                break;
                        }
                        queue[child] = parentElement;
                }
                queue[child] = e;
                return true;
        }

        private void ensureCapacity() {
                if (queue.length == size) {
                        // Doubles, with a floor of 8: 4 becomes 8, 8 becomes 16, and 0 becomes 8.
                        int newLength = Math.max(size * 2, 8);
                        queue = Arrays.copyOf(queue, newLength);
                }
        }

        /**
         * Returns an unmodifiable iterator over the elements in heap order;
         * its <code>remove</code> method throws an
         * <code>UnsupportedOperationException</code>.
         */
        public Iterator<E> iterator() {
                // The iterator yields heap order, not priority order.
                return Collections.unmodifiableList(Arrays.asList(queue).subList(0, size))
                                .iterator();
        }

        /**
         * Removes all elements.
         */
        public void clear() {
                // The live slots are nulled so the elements can be collected; the capacity is
                // kept.
                Arrays.fill(queue, 0, size, null);
                size = 0;
        }

        /**
         * Call this after the head's priority changed in place. It only sinks the head, so it
         * restores order only when the head did not become smaller.
         */
        public void headChanged() {
                downHeap(queue[0]);
        }

        private void downHeap(E e) {
                downHeap(0, e);
        }

        private void downHeap(int index, E e) {
                for (int child; (child = index * 2 + 1) < size; index = child) {
                        // Pick the smaller child; on a tie the right child is taken.
                        if (child + 1 < size && !lessThan(queue[child], queue[child + 1])) {
                                ++child;
                        }
                        E childElement = queue[child];
                        // Stops only when e is strictly less than the smaller child; on a tie e
                        // keeps sinking.
                        if (lessThan(e, childElement)) {
                                break;
                        }
                        queue[index] = childElement;
                }
                queue[index] = e;
        }
}
