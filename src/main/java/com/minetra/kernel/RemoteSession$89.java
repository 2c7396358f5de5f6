/*
 * Void request that forwards two root page ids, rootpage and indexToAddRootPage, together with
 * lockData to the session's requestConcurrentIndexAddIndex.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$89 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long rootpage;
    private final long indexToAddRootPage;
    private final boolean lockData;

    RemoteSession$89( final RemoteSession session, final long rootpage, final long indexToAddRootPage, final boolean lockData )
    {
        // VoidRequest is a non-static inner class, so its constructor must be called on the
        // enclosing session.
        session.super();
        this.session = session;
        this.rootpage = rootpage;
        this.indexToAddRootPage = indexToAddRootPage;
        this.lockData = lockData;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestConcurrentIndexAddIndex(rootpage, indexToAddRootPage, lockData);
    }
}
