package com.minetra.core.util;

import com.minetra.util.BaseIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A class that manages a collection of weak references.  Class
 * allows to efficiently iterate over objects, although, removal of
 * an element by value is in linear time
 * <p>
 * This implementation is not thread-safe.
 *
 * @param <T> the type of elements to the held
 *
 */
public class WeakElementCollection<T> extends AbstractCollection<T> {

	// --- Private classes --------------------------------------------------

	/** Weak references to be stored within container */
	private static class WeakEntry<U> extends WeakReference<U> {

		/**
		 * Circular doubly linked list through a sentinel; it is empty when sentinel.next is the
		 * sentinel.
		 */
		WeakEntry<U> next, prev;

		/** Sentinel weak reference (only used in container once) */
		WeakEntry() {
			// The sentinel has no referent and no queue, so it is never enqueued.
			super(null);
			next = this; prev = this;
		}

		/** Real weak reference for entry */
		WeakEntry(U obj, ReferenceQueue<U> refQueue) {
			super(obj, refQueue);
		}
	}

	/** Efficient weak iterator */
	private class WeakIterator extends BaseIterator<T> {
		private WeakEntry<T> current;

		WeakIterator() {
			current = sentinel.next;
		}

		public boolean hasNext() {
			return current != sentinel;
		}

		public T next() {
			if(!hasNext())
				throw new NoSuchElementException();

			// May return null when the referent was collected after the last purge; callers must
			// allow for null.
			T obj = current.get();
			current = current.next;
			return obj;
		}
	}


	// --- Private methods --------------------------------------------------

	/** Remove stale references from the collection */
	private void removeStaleEntries() {
		// The queue yields entries the garbage collector has cleared; each one is unlinked through
		// its prev and next.
		for(Reference<? extends T> ref; (ref = refQueue.poll()) != null;) {
			@SuppressWarnings("unchecked")
			WeakEntry<T> elt = (WeakEntry<T>) ref;
			// just knit them out of the chain, they're
			// only weak references now...
			elt.next.prev = elt.prev;
			elt.prev.next = elt.next;
		}
	}

	// --- Public methods ---------------------------------------------------

	private WeakEntry<T> sentinel = new WeakEntry<T>();
	private ReferenceQueue<T> refQueue = new ReferenceQueue<T>();

	/**
	* The method returns true if the container is empty, false otherwise.
	*
	* @return true if the container is empty, false otherwise.
	*/
	public boolean isEmpty(){
		// Does not purge first, so it can return false while every referent is already collected.
		return sentinel.next==sentinel;
	}

	/** Get number of elements in the collection */
	public int size() {
		removeStaleEntries();

		int n=0;
		// O(n); still counts entries that are cleared but not yet enqueued.
		for(WeakEntry<T> e = sentinel.next; e!=sentinel; e=e.next)
			n++;
		return n;
	}

	/**
	* Add an element to the collection. Elements that were previously
	* collected by garbage collector are explicitly removed.
	*
	* @param obj An element to be added.
	*/
	public boolean add(T obj) {
		removeStaleEntries();

		WeakEntry<T> n = new WeakEntry<T>(obj, refQueue);
		// Appended before the sentinel, at the tail, so iteration follows insertion order.
		n.next = sentinel; n.prev = sentinel.prev;
		sentinel.prev.next=n;
		sentinel.prev=n;
		return true;
	}

	/**
	* The method removes an element from the collection, if and only if this
	* element is in the collection. Average case/amortized complexity is just linear.
	*
	* @param obj - an object to remove from container, object must not be <code>null</code>.
	*/
    public boolean remove(Object obj){
		removeStaleEntries();

		assert obj!=null;
    	for(WeakEntry<T> e = sentinel.next; e!=sentinel; e=e.next)
    		if(e.get()==obj) {
				e.clear(); // for additional safety
				e.next.prev = e.prev;
				e.prev.next = e.next;
				return true;
			}
		return false;
    }

	/** Remove all elements from collection */
	public void clear() {
		// Clear the referents, purge what is queued, then drop all links by resetting the
		// sentinel.
		for(WeakEntry<T> e = sentinel.next; e!=sentinel; e=e.next)
			e.clear(); // for additional safety
		removeStaleEntries();
		sentinel.next = sentinel;
		sentinel.prev = sentinel;
		// Entries cleared but not yet enqueued land on the old queue and are never unlinked.
		refQueue = new ReferenceQueue<T>();
	}

	/** Get iterator over elements in this collection */
	public Iterator<T> iterator() {
		// Purge first so the iterator skips entries already enqueued.
		removeStaleEntries();
		return new WeakIterator();
	}
}
