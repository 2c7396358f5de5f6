/*
 * Void request that hands a ConcurrentKeyIterator and range parameters for the concurrent index
 * rooted at rootpage to requestConcurrentIndexGetKeysInRange. The start key, prefix and exclusive
 * flags, direction and lockData are captured at construction and passed in that order.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$92 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final ConcurrentKeyIterator iterator;
    private final long rootpage;
    /**
     * The start key array is held by reference, not copied.
     */
    private final byte[] startKey;
    private final boolean startPrefix;
    private final boolean startExclusive;
    private final boolean descending;
    private final boolean lockData;

    RemoteSession$92( final RemoteSession session, final ConcurrentKeyIterator iterator, final long rootpage, final byte[] startKey, final boolean startPrefix, final boolean startExclusive, final boolean descending, final boolean lockData )
    {
        session.super();
        this.session = session;
        this.iterator = iterator;
        this.rootpage = rootpage;
        this.startKey = startKey;
        this.startPrefix = startPrefix;
        this.startExclusive = startExclusive;
        this.descending = descending;
        this.lockData = lockData;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        // This request always passes null as the final argument.
        session.requestConcurrentIndexGetKeysInRange(iterator, rootpage, startKey, startPrefix, startExclusive, descending, lockData, null);
    }
}
