/*
 * Presents a library's children as an unbounded blocking queue. Appends go to the end, and
 * removals come from the front through takeFirstChild. Membership is decided by the child's
 * parent, so the queue holds no state beyond the library and reflects every change made to it
 * directly.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

final class LibraryQueue extends AbstractQueue<MinetraLibraryChildIf> implements BlockingQueue<MinetraLibraryChildIf> {

    private final DomLibrary library;

    LibraryQueue(DomLibrary library) {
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

    /**
     * Only library-child nodes whose internal parent is this library count; any other object,
     * including null, gives false.
     */
    @Override
    public boolean contains(Object o) {
        if (o instanceof DomBasicLibraryChild) {
            DomBasicLibraryChild lc = (DomBasicLibraryChild) o;
            return library.equals(lc.getParentNodeInternal());
        } else {
            return false;
        }
    }

    @Override
    public IterableIterator<MinetraLibraryChildIf> iterator() {
        IterableIterator<? extends DomBasicLibraryChild> children = library.getChildrenOfConcurrentLibrary();
        return IteratorWrapper.<MinetraLibraryChildIf> wrap(children);
    }

    /**
     * Unlike offer, add refuses a child that is already in this library and returns false, so it
     * cannot append an existing member again.
     */
    @Override
    public boolean add(MinetraLibraryChildIf lc) {
        if (contains(lc)) {
            return false;
        } else {
            library.appendChild(lc);
            return true;
        }
    }

    @Override
    public boolean remove(Object obj) {
        if (contains(obj)) {
            library.removeChild((DomBasicLibraryChild) obj);
            return true;
        }
        return false;
    }

    /**
     * Two queues are equal when they wrap equal libraries, and hashCode uses the same library, so
     * equals and hashCode stay consistent.
     */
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
        LibraryQueue other = (LibraryQueue) obj;
        return library.equals(other.library);
    }

    @Override
    public int hashCode() {
        return library.hashCode();
    }

    /**
     * Appends without a membership check and always reports success. The timed offer and put
     * delegate here because the queue never runs out of capacity.
     */
    @Override
    public boolean offer(MinetraLibraryChildIf lc) {
        library.appendChild(lc);
        return true;
    }

    @Override
    public MinetraLibraryChildIf poll() {
        // Each retrieval form passes a different argument to takeFirstChild: -1 here, 0 in
        // take, and milliseconds in the timed poll.
        return library.takeFirstChild(-1);
    }

    @Override
    public MinetraLibraryChildIf peek() {
        return library.getFirstChild();
    }

    @Override
    public boolean offer(MinetraLibraryChildIf lc, long timeout, TimeUnit unit) throws InterruptedException {
        return offer(lc);
    }

    @Override
    public MinetraLibraryChildIf poll(long timeout, TimeUnit unit) throws InterruptedException {
        // A timeout under one millisecond, such as 500 microseconds, becomes 0 ms and goes to
        // the untimed poll. A non-positive timeout goes to the untimed poll.
        if (timeout > 0) {
            long millis = unit.toMillis(timeout);
            if (millis > 0) {
                return library.takeFirstChild(millis);
            }
        }
        return poll();
    }

    @Override
    public MinetraLibraryChildIf take() throws InterruptedException {
        return library.takeFirstChild(0);
    }

    @Override
    public void put(MinetraLibraryChildIf lc) throws InterruptedException {
        offer(lc);
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(Collection<? super MinetraLibraryChildIf> collection) {
        return drainTo(collection, Integer.MAX_VALUE);
    }

    /**
     * Moves up to maxElements children by repeated poll, stopping early once poll returns null,
     * and returns how many were moved: with 3 children and maxElements 2 it moves 2. A null target
     * or the queue itself is rejected before anything is moved.
     */
    @Override
    public int drainTo(Collection<? super MinetraLibraryChildIf> collection, int maxElements) {
        if (collection == null) {
            throw new NullPointerException();
        }
        if (collection == this) {
            throw new IllegalArgumentException();
        }
        int n;
        MinetraLibraryChildIf lc;
        for (n = 0; n < maxElements && (lc = poll()) != null; n++) {
            collection.add(lc);
        }
        return n;
    }

}
