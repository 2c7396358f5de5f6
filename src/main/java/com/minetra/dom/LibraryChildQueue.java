/*
 * Exposes a library's first-level children as an unbounded blocking queue that holds no state
 * beyond the library it wraps. Each queue method forwards to that library. Size and emptiness come
 * from its children; add, every offer form and put append a child. Poll, take and the timed poll
 * remove the first child through awaitFirstChild, each with a different wait argument. Membership
 * depends on a child's owner library, and two views are equal when they wrap equal libraries.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Queue view onto the first-level children of a library, that also implements put/take/drainTo. */
final class LibraryChildQueue extends AbstractQueue<MinetraLibraryChildIf> implements BlockingQueue<MinetraLibraryChildIf> {

    /**
     * Reads and writes go straight to this library, so changes made to it elsewhere show up here
     * at once.
     */
    private final DomLibrary library;

    LibraryChildQueue(DomLibrary library) {
        this.library = library;
    }

    @Override
    public int size() {
        return library.getNumChildren();
    }

    @Override
    public boolean isEmpty() {
        return !library.hasChildNodes();
    }

    /** Checks that the given object is a library-child of this library. */
    @Override
    public boolean contains(Object o) {
        // Membership depends only on the parent library. Objects that are not DomLibraryChild are
        // never contained.
        if (o instanceof DomLibraryChild) {
            DomLibraryChild lc = (DomLibraryChild) o;
            return this.library.equals(lc.getOwnerLibrary());
        }
        return false;
    }

    @Override
    public IterableIterator<MinetraLibraryChildIf> iterator() {
        IterableIterator<? extends DomLibraryChild> children = this.library.childIterator();
        return IteratorView.wrap(children);
    }

    /**
     * Unlike offer and put, this refuses a child the library already owns and returns false
     * instead of appending it again.
     */
    public boolean addIfAbsent(MinetraLibraryChildIf lc) {
        if (contains(lc)) {
            return false;
        }
        this.library.appendChild(lc);
        return true;
    }

    /** Removes the given object from the library, if it is a library child of it. */
    @Override
    public boolean remove(Object obj) {
        if (contains(obj)) {
            // The cast cannot fail, because contains only returns true for a DomLibraryChild.
            this.library.removeChild((DomLibraryChild) obj);
            return true;
        }
        return false;
    }

    /** Compares the underlying library for equality. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LibraryChildQueue other = (LibraryChildQueue) obj;
        return this.library.equals(other.library);
    }

    /** Delegates to hashCode of the underlying library. */
    @Override
    public int hashCode() {
        return this.library.hashCode();
    }

    /**
     * Always returns true; the queue has no bound, so appending never reports a rejection.
     */
    public boolean append(MinetraLibraryChildIf lc) {
        this.library.appendChild(lc);
        return true;
    }

    public MinetraLibraryChildIf pollChild() {
        // Passes -1 to awaitFirstChild, where take passes 0 and the timed poll passes a positive
        // millisecond count.
        return this.library.awaitFirstChild(-1);
    }

    public MinetraLibraryChildIf peekChild() {
        return this.library.getFirstChild();
    }

    public boolean offerTimed(MinetraLibraryChildIf lc, long timeout, TimeUnit unit) throws InterruptedException {
        // The timeout and unit are not used; the child is appended at once.
        return append(lc);
    }

    public MinetraLibraryChildIf pollTimed(long timeout, TimeUnit unit) throws InterruptedException {
        // A timeout of zero or less behaves as poll. A positive timeout under one millisecond,
        // such as 500 microseconds (toMillis gives 0), is rounded up to one millisecond.
        if (timeout > 0) {
            return this.library.awaitFirstChild(Math.max(1, unit.toMillis(timeout)));
        }
        return pollChild();
    }

    public MinetraLibraryChildIf takeChild() throws InterruptedException {
        return this.library.awaitFirstChild(0);
    }

    public void putChild(MinetraLibraryChildIf lc) throws InterruptedException {
        append(lc);
    }

    @Override
    public int remainingCapacity() {
        // Reports the largest int, so callers treat the queue as unbounded.
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(Collection<? super MinetraLibraryChildIf> collection) {
        return drainTo(collection, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super MinetraLibraryChildIf> collection, int maxElements) {
        // A null target raises NullPointerException and draining into this queue raises
        // IllegalArgumentException, as BlockingQueue requires.
        if (collection == null) {
            throw new NullPointerException();
        }
        if (collection == this) {
            throw new IllegalArgumentException();
        }
        int n = 0;
        // The loop tests n < maxElements before calling pollChild, so no child is removed once the
        // limit is reached. With maxElements 0 nothing is polled and 0 is returned. The loop also
        // stops when pollChild returns null.
        for (MinetraLibraryChildIf lc; n < maxElements && (lc = pollChild()) != null; n++) {
            collection.add(lc);
        }
        return n;
    }

    @Override
    public boolean add(MinetraLibraryChildIf lc) {
        // Goes through addIfAbsent, so adding a child the library already owns returns false
        // rather than throwing.
        return addIfAbsent(lc);
    }

    @Override
    public MinetraLibraryChildIf peek() {
        return peekChild();
    }

    @Override
    public MinetraLibraryChildIf poll() {
        return pollChild();
    }

    @Override
    public boolean offer(MinetraLibraryChildIf lc) {
        return append(lc);
    }

    @Override
    public MinetraLibraryChildIf poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollTimed(timeout, unit);
    }

    @Override
    public MinetraLibraryChildIf take() throws InterruptedException {
        return takeChild();
    }

    @Override
    public boolean offer(MinetraLibraryChildIf lc, long timeout, TimeUnit unit) throws InterruptedException {
        return offerTimed(lc, timeout, unit);
    }

    @Override
    public void put(MinetraLibraryChildIf lc) throws InterruptedException {
        putChild(lc);
    }
}
