/*
 * Void request that passes the given ConcurrentKeyIterator to the session's
 * requestConcurrentIndexNextKey.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$93 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final ConcurrentKeyIterator iterator;

    RemoteSession$93( final RemoteSession session, final ConcurrentKeyIterator iterator )
    {
        // Binds the inner VoidRequest base to the enclosing session.
        session.super();
        this.session = session;
        this.iterator = iterator;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestConcurrentIndexNextKey(iterator);
    }
}
