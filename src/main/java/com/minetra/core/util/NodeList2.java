package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Singly linked list of persistent objects stored in persistent storage.
 * The list allows to access elements with Iterator, it also allows
 * to add and remove elements from the list and to delete all elements
 * at once, as well as it allows to access elements by index (so get element
 * at i-th position in the list).
 *
 */
public
abstract class NodeList2<T extends StoredObject>
        implements Iterable<T>
{
    /**
     * This method must be overriden by subclass, it should return head of the list.
     */
    protected abstract ListNode<T> getHead();

    /**
     * This method should update the state of the list, i.e. the head of the list.
     * Head is the first element in singly linked list, all other interface method
     * are implemented in ths class based on getHead() method.
     *
     * @param head - a head of singly linked list
     */
    protected abstract void setHead(ListNode<T> head);

    /**
     * The method provides the implementation for removing objects, it is used by the
     * iterator's remove. It should be overriden by subclass.
     *
     * @param elem - an element of singly linked list to remove.
     */
    protected abstract void removeElement(T elem);

    /**
     * Add a node to the front of the linked list.
     * <p>
     * Node is an entity that contains an object of type T, T extends StoredObject. <br/>
     * So the class implements singly linked list that stores arbitrary persistent object which are identified by Page and Slot.
     *
     * @param node - a node to add to linked list.
     */
    protected void addNode(ListNode<T> node) {
        // The new node must point at the old head before it becomes the head, or the rest of the
        // list is lost. Prepending costs O(1) and makes iteration order the reverse of insertion
        // order.
        ListNode<T> head = getHead();
        node.setNextListNode(head);
        setHead(node);
    }

    /**
     * The method removes the node holding the given object from the linked list
     * and deletes that node.
     *
     * @param obj - an element to remove
     *
     * @return true if the element was found and removed, false otherwise
     */
    protected boolean removeObject(T obj) {
        // prev is the node before curr, so curr can be bypassed; a null prev means curr is the
        // head.
        ListNode<T> prev = null;
        for (ListNode<T> curr = getHead(); curr != null; ) {
            // Read next before curr is unlinked and deleted.
            ListNode<T> next = curr.getNextListNode();
            StoredObject elem = curr.getListObject();

            // Matches by equals on the stored object; only the first match is removed.
            if (elem.equals(obj)) {
                if (prev == null) {
                    setHead(next);
                }
                else {
                    prev.setNextListNode(next);
                }

                // The node is deleted only after it is unlinked, so no remaining link points at
                // it.
                curr.deletePersistentObject();
                return true;
            }
            else {
                prev = curr;
                curr = next;
            }
        }

        return false;
    }

    /**
     * The method returns an iterator on all the elements of this list.
     * <p>
     * The iterator is both-way iterator, so supports ListIterator interface.
     *
     * @return an Iterator to access elements of the list
     */
    public IterableIterator<T> iterator() {
        return newIterator();
    }

    /**
     * Get size of the list, i.e. number of elements in the list of nodes.
     */
    public int size() {
        int count = 0;
        // No count is stored, so this walks the whole list in O(n).
        for (ListNode<T> curr = getHead(); curr != null; curr = curr.getNextListNode(), ++count)
            ;
        return count;
    }

    /**
     * The method returns true if the list is empty, false otherwise.
     *
     * @return true if the list is empty, false otherwise.
     */
    public boolean isEmpty() {
        return getHead() == null;
    }

    /**
     * The method returns object at specific position, positions start at 0.
     *
     * @param index - position of the element, 
     *
     * @return an object from list at specific position
     * @throws IndexOutOfBoundsException if such element does not exist
     */
    public T getAt(int index) {
        // Iterate the list to the destination position

        ListNode<T> node = getHead();
        // Walks index steps, O(index). On a list of 3, getAt(3) runs off the end, leaves node null
        // and throws.
        for (int i = 0; node != null && i < index; node = node.getNextListNode(), ++i)
            ;
        if (node == null) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return node.getListObject();
    }

    /**
     * The method can be used to delete all the elements of the list.
     * This actually causes a delete of the list nodes.
     */
    public void deleteAll() {
        ListNode<T> curr = getHead();
        while (curr != null) {
            // Read the successor before the current node is deleted.
            ListNode<T> head = curr.getNextListNode();

            curr.deletePersistentObject();
            curr = head;
        }
        setHead(null);
    }

    /**
     * The method returns a new iterator to iterate on persistent objects stored in
     * this linked list.
     *
     * @return a new iterator to iterate on persistent objects stored in this
     *         linked list.
     */
    public NodeList2<T>.NodeIterator2 newIterator() {
        return new NodeIterator2();
    }

    /**
     * The class implements an iterator over linked list. The class supports
     * both, list and iterator interface, i.e. is both-way.
     */
    public class NodeIterator2
            extends BaseIterator<T>
            implements ListIterator<T>
    {
        /**
         * next is the node the next call to next() returns, null at the end; last is the node most
         * recently returned, null before any call and after remove().
         */
        private ListNode<T> next;
        private ListNode<T> last;

        NodeIterator2() {
            next = headNode();
            last = null;
        }

        private ListNode<T> headNode() {
            return getHead();
        }

        /**
         * The method cannot be supported by this implementation,
         * use addNode instead.
         */
        public void addElement(T elem) {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return next != null;
        }

        public boolean hasPrevious() {
            ListNode<T> head = headNode();
            // True everywhere except at the head. At the end of a non-empty list next is null, so
            // this is still true.
            return head != null && !head.equals(next);
        }

        public T nextElement() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            last = next;
            next = next.getNextListNode();

            return last.getListObject();
        }

        public int nextIndex() {
            int count = 0;
            // Counts the nodes before the cursor in O(n); at the end this equals size().
            for (ListNode<T> curr = headNode(); curr != null && !curr.equals(next); curr = curr.getNextListNode()) {
                ++count;
            }
            return count;
        }

        public T previousElement() {
            // Isn't very efficient for large lists
            ListNode<T> prev = null;
            // Each call walks from the head in O(n) to find the node just before the cursor.
            for (ListNode<T> curr = headNode(); curr != null && !curr.equals(next); curr = curr.getNextListNode()) {
                prev = curr;
            }

            if (prev != null) {
                // The cursor moves onto prev, so a following next() returns the same element
                // again, as ListIterator requires.
                last = next = prev;
                return last.getListObject();
            }
            throw new NoSuchElementException();
        }

        public int previousIndex() {
            return nextIndex() - 1;
        }

        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }

            // After previous(), last equals next; move the cursor past it so it does not rest on
            // the removed node.
            if (last.equals(next)) {
                next = last.getNextListNode();
            }

            removeElement(last.getListObject());
            // Clearing last makes a second remove() without another move throw
            // IllegalStateException.
            last = null;
        }

        public void setElement(T elem) {

            throw new UnsupportedOperationException();
        }

        public T next() {
            return nextElement();
        }

        public void add(T elem) {
            addElement(elem);
        }

        public void set(T elem) {
            setElement(elem);
        }

        public T previous() {
            return previousElement();
        }
    }
}
