/*
 * Keeps a circular doubly linked list of weak references, so elements can be garbage collected
 * while they are still in the collection. A sentinel node with a null referent marks both ends.
 * Each added node is registered with a shared reference queue. Add, size, remove and iterator
 * first drain that queue to unlink the nodes whose referents were collected. Iteration follows
 * next links from the sentinel until it comes back to it.
 */
package com.minetra.core.util;

import com.minetra.util.AbstractIterableIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakLinkedList<T> extends AbstractCollection<T> {
        /**
         * Sentinel node: its next is the first element and its prev is the last; in an empty list
         * both point to the sentinel itself.
         */
        private ListElt<T> head = new ListElt<T>();
        private ReferenceQueue<T> queue = new ReferenceQueue<T>();

        private static class ListElt<U> extends WeakReference<U> {
                ListElt<U> next;
                ListElt<U> prev;

                /**
                 * Linking the sentinel to itself makes a valid empty ring, so add can splice in
                 * nodes without null checks.
                 */
                ListElt() {
                        super(null);
                        next = this;
                        prev = this;
                }

                ListElt(U o, ReferenceQueue<U> queue) {
                        super(o, queue);
                }
        }

        /**
         * Unlinks the elements whose referents have been garbage collected and
         * enqueued on the reference queue.
         */
        private void removeStaleEntries() {
                Reference<? extends T> reference;
                while ((reference = queue.poll()) != null) {
                        @SuppressWarnings("unchecked")
                        ListElt<T> elt = (ListElt<T>) reference;
                        // Unlinking uses only the node's own links, so each stale node is removed
                        // in constant time.
                        elt.next.prev = elt.prev;
                        elt.prev.next = elt.next;
                }
        }

        public boolean isEmpty() {
                // The queue is not drained here, so this can return false even when every
                // remaining referent has been collected.
                return head.next == head;
        }

        public int size() {
                removeStaleEntries();

                int n = 0;

                for (ListElt<T> e = head.next; e != head; e = e.next) {
                        n++;
                }
                return n;
        }

        public boolean add(T o) {
                removeStaleEntries();

                ListElt<T> n = new ListElt<T>(o, queue);

                // Splices the new node in just before the sentinel, at the tail. For a ring
                // head<->A, n gets prev A and next head, and both A.next and head.prev become n.
                n.next = head;
                n.prev = head.prev;
                head.prev.next = n;
                head.prev = n;
                return true;
        }

        public boolean remove(Object o) {
                removeStaleEntries();

                assert o != null;
                for (ListElt<T> e = head.next; e != head; e = e.next) {
                        // Matches by identity, not by equals.
                        if (e.get() == o) {
                                // Once cleared, the collector no longer enqueues this node, so
                                // removeStaleEntries will not unlink it a second time.
                                e.clear(); // remove the stuff it refers to
                                e.next.prev = e.prev;
                                e.prev.next = e.next;
                                return true;
                        }
                }
                return false;
        }

        public void clear() {
                for (ListElt<T> e = head.next; e != head; e = e.next) {
                        e.clear();
                }

                removeStaleEntries();

                head.next = head;
                head.prev = head;
                // Entries cleared but not yet enqueued land on the old queue and are never unlinked.
                queue = new ReferenceQueue<T>();
        }

        public Iterator<T> iterator() {
                removeStaleEntries();
                return new ListItr();
        }

        private class ListItr extends AbstractIterableIterator<T> {
                private ListElt<T> current;

                ListItr() {
                        current = head.next;
                }

                public boolean hasNext() {
                        return current != head;
                }

                public T next() {
                        if (!hasNext()) {
                                throw new NoSuchElementException();
                        }
                        // Returns null if the referent was collected after the last drain.
                        T o = current.get();
                        current = current.next;
                        return o;
                }
        }
}
