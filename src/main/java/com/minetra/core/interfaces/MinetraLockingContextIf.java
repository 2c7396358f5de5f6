package com.minetra.core.interfaces;

/**
 * A stored object that is locked as a whole (a database, a library child, an index): locking it
 * locks its owner, and objects with the same locking context id share one lock.
 */
public interface MinetraLockingContextIf {

    /**
     * Locks this object in the session it belongs to.
     *
     * @param mode the lock mode
     */
    public void lock(int mode);

    /**
     * Returns the id of the lock this object is locked by.
     */
    public long getLockingContextId();

    /**
     * Returns the session this object was obtained in.
     */
    public MinetraSessionIf getSession();

    /**
     * Returns the segment this object is stored in.
     */
    public MinetraSegmentIf getSegment();
}
