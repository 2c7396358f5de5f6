package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A persistent list has one or more links associated with it. These can be any
 * subclass of ListNode. A list must subclass PersistentList and implement some
 * of the abstract methods.
 * 
 */
public abstract class PersistentList<T extends StoredObject> implements
        Iterable<T> {
    protected abstract ListNode<T> getListHead();

    protected abstract void setListHead(ListNode<T> item);

    protected abstract void removeListObject(T object);

    /**
     * Prepends in constant time, so iteration order is newest first. Any next link the node
     * already had is overwritten.
     */
    protected void addListItem(ListNode<T> node) {
        ListNode<T> head = getListHead();

        node.setNextListNode(head);
        setListHead(node);
    }

    /**
     * Unlinks and deletes only the first node whose object equals obj; later equal objects stay.
     * Returns false when nothing matches.
     */
    protected boolean removeListItem(T obj) {
        ListNode<T> previous = null;

        for (ListNode<T> current = getListHead(); current != null;) {
            ListNode<T> next = current.getNextListNode();
            StoredObject o = current.getListObject();

            if (o.equals(obj)) {
                if (previous == null) {
                    setListHead(next);
                } else {
                    previous.setNextListNode(next);
                }

                // The node is deleted only after the head or its predecessor has been relinked
                // past it.
                current.deletePersistentObject();
                return true;
            } else {
                previous = current;
                current = next;
            }
        }
        return false;
    }

    /**
     * Returns an iterator over this list. The iterator is a listiterator
     * instance and therefore not thread safe, neither are modifications to the
     * items in the list.
     */
    @Override
    public IterableIterator<T> iterator() {
        return listIterator();
    }

    /**
     * Returns the number of items in this list.
     */
    public int size() {
        // Walks the whole chain, so this takes time linear in the list length.
        int n = 0;

        for (ListNode<T> head = getListHead(); head != null; head = head
                .getNextListNode()) {
            n++;
        }
        return n;
    }

    /**
     * Returns true if the list doesn't contain any items.
     */
    public boolean isEmpty() {
        return getListHead() == null;
    }

    /**
     * Follows the list from its head until the requested item is found.
     * 
     * @param index
     *            the index of the item (starting from 0).
     * @throws IndexOutOfBoundsException
     *             if the index is at or past the end of the list.
     */
    public T get(int index) {
        ListNode<T> head = getListHead();

        for (int i = 0; head != null && i < index; i++) {
            head = head.getNextListNode();
        }

        if (head == null) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return head.getListObject();
    }

    public void deleteListNodes() {
        for (ListNode<T> node = getListHead(); node != null;) {
            // The next link is read before the node is deleted, so the walk never reads from a
            // deleted node.
            ListNode<T> nextNode = node.getNextListNode();
            node.deletePersistentObject();
            node = nextNode;
        }
    }

    /**
     * Returns a ListIterator over the list. This iterator is not thread-safe.
     * 
     * @return a ListIterator.
     * @see java.util.ListIterator
     */
    public ListItr listIterator() {
        return new ListItr();
    }

    /**
     * Implementation of the ListIterator.
     */
    private class ListItr extends AbstractIterableIterator<T> implements
            ListIterator<T> {
        /**
         * The node that next() returns; null once the end is reached.
         */
        private ListNode<T> current = getHead();
        /**
         * Node last returned by next or previous; null means remove() is not allowed.
         */
        private ListNode<T> last;

        ListItr() {
        }

        private ListNode<T> getHead() {
            return getListHead();
        }

        public void add(T o) {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return current != null;
        }

        public boolean hasPrevious() {
            ListNode<T> head = getHead();
            // The cursor is past the head unless it still sits on it. An exhausted iterator has a
            // null cursor, which also counts as having a previous element.
            return head != null && !head.equals(current);
        }

        public T next() {
            if (current == null) {
                throw new NoSuchElementException();
            }

            last = current;
            current = current.getNextListNode();

            return last.getListObject();
        }

        public int nextIndex() {
            int n = 0;

            // Counts the nodes before the cursor, one linear walk per call.
            for (ListNode<T> head = getHead(); head != null
                    && !head.equals(current); head = head.getNextListNode()) {
                n++;
            }

            return n;
        }

        public T previous() {
            ListNode<T> previous = null;

            // The list is singly linked, so the predecessor is found by walking from the head on
            // every call.
            for (ListNode<T> head = getHead(); head != null
                    && !head.equals(current); head = head.getNextListNode()) {
                previous = head;
            }

            if (previous == null) {
                throw new NoSuchElementException();
            }
            last = previous;
            // The cursor moves back onto the returned node, so a following next() returns the same
            // element again.
            current = last;
            return last.getListObject();
        }

        public int previousIndex() {
            return nextIndex() - 1;
        }

        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            // After previous(), last and the cursor are the same node; step the cursor past it
            // before the node goes away.
            if (last.equals(current)) {
                current = last.getNextListNode();
            }
            removeListObject(last.getListObject());
            // A second remove() throws until next or previous is called again.
            last = null;
        }

        public void set(T o) {
            throw new UnsupportedOperationException();
        }
    }
}
